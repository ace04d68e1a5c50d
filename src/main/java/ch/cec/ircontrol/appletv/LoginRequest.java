/*
 * Builds the body-less DAAP login GET for the gateway's remote GUID and reads the mlid integer
 * from the reply as decimal text.
 */
package ch.cec.ircontrol.appletv;

public class LoginRequest extends DaapMessage {

	public LoginRequest(AppleTvGateway gateway) {
		super(gateway);
	}

	@Override
	public String getBody() {
		return null;
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return "login?pairing-guid=0x" + this.getGateway().getRemoteGuid();
	}

	public String getMlid() {
		return Integer.toString(this.getInt("mlid"));
	}

	@Override
	public String getError() {
		return null;
	}

}
