/*
 * Command 0x6a request with payload byte 0x01; readTemperature adds response byte 4 and a tenth of
 * byte 5.
 */
package ch.cec.ircontrol.broadlink;

public class TemperatureOperation extends BroadlinkOperation {

	public TemperatureOperation(BroadlinkGateway gw) {
		super(gw);
	}

	@Override
	protected byte getCommandCode() {
		return 0x6a;
	}

	@Override
	protected byte[] getPayload() {
		byte[] payload = new byte[16];
		payload[0] = 0x01;
		return buildPacket(payload);
	}
	
	public float readTemperature() {
		byte[] response = getResponse();
		if (response == null || response.length < 6)
			return 0;
		// For example, bytes 22 and 5 give 22.5; a reply shorter than six bytes gives 0.
		float t = response[4] + response[5] / 10.0F; 
		return t;
	}
}
