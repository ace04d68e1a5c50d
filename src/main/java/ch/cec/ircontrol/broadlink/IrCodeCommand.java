/*
 * Builds the Broadlink send packet, command code 106, for one SendIrPacket. encode takes IR bytes
 * from the first source present: a stored raw sequence, else a CCF string converted by
 * IrTimingEncoder, else timings from the remote's protocol module. getPayload adds 0x02 and three
 * zero bytes in front and hands the result to buildPacket.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.ProtocolDefinition;

public class IrCodeCommand extends BroadlinkOperation {

	private SendIrPacket code;
	private boolean repeat=false;
	public IrCodeCommand(BroadlinkGateway gateway,SendIrPacket code) {
		super(gateway);
		this.code=code;
	}

    @Override
    protected byte getCommandCode() {
        return 106;
    }


	public void setRepeat(boolean repeat) {
		this.repeat=repeat;
	}
    public byte[] encode(SendIrPacket source,boolean send) {

		if (source.getIrSequence()!=null && source.getIrSequence().length>0) return source.getIrSequence();
		else
		if ((source.getCcf()!=null) && source.getCcf().length()>0) {
			return IrTimingEncoder.toPayload(source.getCcf());
		}

    	// This point is reached only when there is neither raw nor CCF data. The cast needs a
    	// BroadlinkIrTarget remote, and a missing protocol module logs and yields an empty array.
    	BroadlinkIrTarget target= (BroadlinkIrTarget) source.getRemote();
    	ProtocolDefinition mod = DeviceStore.getInstance().getModule(target.getProtocol());
		if (mod != null) {
			mod.prepare();
			int subdevice;
			if (source.getSubdevice() != null) {
				subdevice = source.getSubdevice();
			} else subdevice = -1;
			// send selects encodeSend over encodeAlt; repeat is passed as 1 or 0, and a null
			// subdevice as -1.
			return IrTimingEncoder.toPayload(send?mod.encodeSend(source.getDevice(), subdevice, source.getFunction(), source.getExtras(),repeat?1:0):mod.encodeAlt(source.getDevice(), subdevice, source.getFunction(), source.getExtras(),repeat?1:0));
		} else Log.logWithoutThrowable("IR Protocol not found ",LogCategory.CONFIGURATION);
		return new byte[0];
	}

	@Override
	protected byte[] getPayload() {
		byte[] code=encode(this.code,false);

		byte[] payload=new byte[code.length+4];
        payload[0]=0x02;
        System.arraycopy(code,0,payload,4,code.length);

		return buildPacket(payload);
	}

	public SendIrPacket getSource() {
		return code;
	}
}
