package ch.cec.ircontrol.api;

import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.util.StringUtils;

public abstract class ControlTowerRequest extends HttpMethods {

	private ControlTowerClient client;


	public ControlTowerRequest(ControlTowerClient client) {
		this.client = client;
	}


	/** Replaces characters that must not appear in a url path segment by text tokens */
	protected String encodeParam(String param) {
		// A null parameter becomes an empty path segment.
		if (param == null) return "";
		param = param.replace("&", "xampx");
		param = param.replace("/", "xfslx");
		param = param.replace(">", "xgtx");
		param = param.replace("<", "xltx");
		param = param.replace(":", "xcolx");
		param = param.replace("?", "xquex");
		// "%" is replaced after the other tokens, and the "%20" for spaces is added last, so that
		// escape is never rewritten.
		param = param.replace("%", "xmodx");
		param = param.replace("+", "xaddx");
		param = param.replace(" ", "%20");
		return param;
	}


	/** Reads a property of the decoded response; null while there is none. */
	public abstract String getProperty(String name);


	@Override
	public String resolveText(String text) {
		return getProperty(text);
	}


	protected String getBaseUrl() {
		return client.getBaseUrl();
	}


	@Override
	public String getError() {
		if (getDocument() != null) {
			JsonObject errorRoot = getDocument().getFirstObject();
			// A non-empty "Message" in the response overrides any error set earlier, including one
			// set through setError.
			if (errorRoot != null && !StringUtils.isEmpty(errorRoot.getProperty("Message"))) return errorRoot.getProperty("Message");
		}
		return super.getError();
	}


	/**
	 * @return the client
	 */
	public ControlTowerClient getClient() {
		return client;
	}

}
