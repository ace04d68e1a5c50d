/*
 * Command 0x6a request with payload byte 0x1a; isLearnDone is true only when decrypted response
 * byte 4 equals 1.
 */
package ch.cec.ircontrol.broadlink;

public class LearnStatusOperation extends BroadlinkOperation {

	public LearnStatusOperation(BroadlinkGateway gw) {
		super(gw);
	}

	@Override
	protected byte getCommandCode() {
		return 0x6a;
	}

	@Override
	protected byte[] getPayload() {
		byte[] payload = new byte[16];
		payload[0] = 0x1a;
		return buildPacket(payload);
	}

	public boolean isLearnDone() {
		byte[] response = getResponse();
		// Replies of five bytes or fewer count as not done.
		if (response == null || response.length <= 4)
			return false;
		if (response[4] == 1)
			return true;
		return false;
	}
}
