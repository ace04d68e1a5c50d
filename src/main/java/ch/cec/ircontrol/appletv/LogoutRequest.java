/*
 * Builds the body-less DAAP logout GET that ends the gateway's session, named by its session id.
 */
package ch.cec.ircontrol.appletv;

public class LogoutRequest extends DaapMessage {

	public LogoutRequest(AppleTvGateway gateway) {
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
		return "logout?session-id=" + this.getGateway().getSessionId();
	}

	@Override
	public String getError() {
		return null;
	}

}
