/*
 * Command 0x6a request with payload byte 0x04. Its reply counts as valid only when raw byte 0x22
 * is zero and the decrypted response exceeds 16 bytes.
 */
package ch.cec.ircontrol.broadlink;

public class DataOperation extends BroadlinkOperation {

	public DataOperation(BroadlinkGateway gw) {
		super(gw);
	}

	public boolean isPayloadValid() {
		byte[] rawResponse = getRawResponse();
		return rawResponse != null && rawResponse.length > 0x22 && rawResponse[0x22] == 0;
	}

	public byte[] getPayloadData() {
		if (! isPayloadValid() || ! hasPayload()) {
			return null;
		}
		byte[] response = getResponse();
		// Drops the first four decrypted bytes, so a 32-byte response yields 28 bytes.
		byte[] d = new byte[response.length - 0x04];
		System.arraycopy(response, 0x04, d, 0x00, response.length - 0x04);
		return d;
	}
	
	private boolean hasPayload() {
		byte[] response = getResponse();
		return response != null && response.length > 0x10;
	}

	@Override
	protected byte getCommandCode() {
		return 0x6a;
	}

	@Override
	protected byte[] getPayload() {
		byte[] payload = new byte[16];
		payload[0] = 0x04;
		return buildPacket(payload);
	}

}
