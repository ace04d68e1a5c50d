package ch.cec.ircontrol.irdroid;

class IrCommandEntry
{
    IrCodeTable target;
    int device;
    int subdevice;
    int command;

    /**
     * The system argument is accepted but not stored.
     */
    IrCommandEntry(int device, int subdevice, int system, int command, IrCodeTable target)
    {
        this.device = device;
        this.subdevice = subdevice;
        this.command = command;
        this.target = target;
    }
}
