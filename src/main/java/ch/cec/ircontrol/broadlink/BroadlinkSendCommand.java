/*
 * Wraps a learned RcCommand sequence into a Broadlink packet with command code 106. The payload is
 * 0x02, three zero bytes, then the sequence, and it is passed through buildPacket.
 */
package ch.cec.ircontrol.broadlink;

public class BroadlinkSendCommand extends BroadlinkOperation {

	private RcCommand code;
    public BroadlinkSendCommand(BroadlinkGateway gateway, RcCommand code) {
        super(gateway);
		this.code=code;
    }

    @Override
	protected byte getCommandCode() {
		return 106;
	}

	@Override
	protected byte[] getPayload() {
		byte[] code=this.code.getSequence();
		byte[] payload=new byte[code.length+4];
		payload[0]=0x02;
		System.arraycopy(code,0,payload,4,code.length);

		return buildPacket(payload);
	}
}
