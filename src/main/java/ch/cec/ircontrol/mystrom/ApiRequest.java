/*
 * Subclasses describe a request by overriding these methods. Every default returns null, and
 * getPath forwards to getApiPath, so a subclass only has to override getApiPath to set the path.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.HttpMethods;

/**
 * A request to the REST api of a myStrom bulb. The bulb's mac address is the key of its entry in
 * the api's JSON.
 */
public abstract class ApiRequest extends HttpMethods {
	private BaseGateway gateway;

	public ApiRequest(BaseGateway gateway) {
		this.gateway = gateway;
	}

	/** The mac address of the bulb. */
	public String getKey() {
		// Read from the gateway on every call; nothing is cached here.
		return gateway.getMac();
	}

	public String getApiPath() {
		return null;
	}

	@Override
	public String getPath() {
		return getApiPath();
	}

	@Override
	public String getBody() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public String getParameter(String parameter) {
		return null;
	}

	public String getHsvComponent(String name) {
		return null;
	}

	@Override
	public String resolveText(String text) {
		return null;
	}
}
