/*
 * Sends the sethkrtsoll command for the device with the given AIN, adding the session id set on
 * the request and the URL-encoded AIN. The integer goes out unchanged as param, and success is
 * judged only by HTTP status 200.
 */
package ch.cec.ircontrol.fritzbox;

import java.net.URLEncoder;

import org.w3c.dom.Document;

public class SetTemperatureRequest extends FritzRequest {

	private String encodedAin;
	private int temperature;

	public SetTemperatureRequest(String ain, int temperature) {
		try {
			this.encodedAin = URLEncoder.encode(ain, "UTF-8");
			this.temperature = temperature;
		} catch (Exception x) {
		}
	}

	@Override
	public void setDocument(Document document) {
		super.setDocument(document);
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return "/webservices/homeautoswitch.lua?switchcmd=sethkrtsoll&sid=" + getSessionId() + "&ain=" + encodedAin + "&param="
				+ temperature;
	}

	@Override
	public boolean requiresSession() {
		return false;
	}

	@Override
	public boolean isValid() {
		return getStatusCode() == 200;
	}

}
