/*
 * Turns the device with the given AIN on or off. The constructor URL-encodes the AIN once, and
 * getPath picks setswitchon or setswitchoff and appends the session id set on the request. Success
 * is judged only by HTTP status 200.
 */
package ch.cec.ircontrol.fritzbox;

import java.net.URLEncoder;

import org.w3c.dom.Document;

public class SetSwitchRequest extends FritzRequest {

	private String encodedAin;
	private boolean switchOn;

	public SetSwitchRequest(String ain, boolean switchOn) {
		try {
			// Encoding lets an AIN with a space, such as "12345 678", travel as "12345+678".
			this.encodedAin = URLEncoder.encode(ain, "UTF-8");
			this.switchOn = switchOn;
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
		return switchOn ? "/webservices/homeautoswitch.lua?switchcmd=setswitchon&sid=" + getSessionId() + "&ain=" + encodedAin
				: "/webservices/homeautoswitch.lua?switchcmd=setswitchoff&sid=" + getSessionId() + "&ain=" + encodedAin;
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
