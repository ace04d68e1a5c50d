/*
 * Builds the body-less DAAP GET for the server-info path.
 */
package ch.cec.ircontrol.appletv;

public class ServerInfoRequest extends DaapMessage {
	public ServerInfoRequest(AppleTvGateway gateway) {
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
		return "server-info";
	}

	@Override
	public String getError() {
		return null;
	}
}
