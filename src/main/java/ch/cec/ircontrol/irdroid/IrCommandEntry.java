/*
 * Holds the USB vendor id, product id, port count and FtdiChipType of one device entry, each
 * filled once by the constructor.
 */
package ch.cec.ircontrol.irdroid;

class IrCommandEntry
{
    FtdiChipType chipType;
    int vendorId;
    int productId;
    int portCount;

    /**
     * The bcdDevice argument is accepted but not stored.
     */
    IrCommandEntry(int vendorId, int productId, int bcdDevice, int portCount, FtdiChipType chipType)
    {
        this.vendorId = vendorId;
        this.productId = productId;
        this.portCount = portCount;
        this.chipType = chipType;
    }
}
