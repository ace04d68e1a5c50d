/*
 * Builds a command 0x6a packet whose 16-byte payload starts with 0x1b; it adds no reply parsing.
 */
package ch.cec.ircontrol.broadlink;

public class CancelLearnOperation extends BroadlinkOperation {

	public CancelLearnOperation(BroadlinkGateway gw) {
		super(gw);
	}

	@Override
	protected byte getCommandCode() {
		return 0x6a;
	}

	@Override
	protected byte[] getPayload() {
		byte[] payload = new byte[16];
		payload[0] = 0x1b;
		return buildPacket(payload);
	}

}
