/*
 * Builds a command 0x6a packet whose 16-byte payload starts with 0x03; it adds no reply parsing.
 */
package ch.cec.ircontrol.broadlink;

public class FindRemoteOperation extends BroadlinkOperation {

	public FindRemoteOperation(BroadlinkGateway gw) {
		super(gw);
	}

	@Override
	protected byte getCommandCode() {
		return (byte) 0x6a;
	}

	@Override
	protected byte[] getPayload() {
		byte[] payload = new byte[16];
		payload[0] = (byte) 0x03;
		return buildPacket(payload);
	}
}
