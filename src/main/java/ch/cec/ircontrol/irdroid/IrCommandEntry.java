package ch.cec.ircontrol.irdroid;

class IrCommandEntry
{
    FtdiChipType target;
    int device;
    int subdevice;
    int command;

    /**
     * The system argument is accepted but not stored.
     */
    IrCommandEntry(int device, int subdevice, int system, int command, FtdiChipType target)
    {
        this.device = device;
        this.subdevice = subdevice;
        this.command = command;
        this.target = target;
    }
}
