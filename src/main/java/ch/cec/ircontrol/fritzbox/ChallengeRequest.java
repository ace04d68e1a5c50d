/*
 * Fetches the login page without credentials and reads the session id and challenge from the
 * SessionInfo XML reply. isValid holds only once both are non-empty, and getChallenge supplies the
 * value that Md5LoginRequest hashes.
 */
package ch.cec.ircontrol.fritzbox;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

public class ChallengeRequest extends FritzRequest {

	private String sid;
	private String challenge;

	@Override
	public void setDocument(Document document) {
		super.setDocument(document);
		// A reply without SessionInfo, or with children that can't be parsed, leaves both fields
		// as they were, so a first bad reply keeps isValid false.
		Node info = XmlUtils.findChild(document, "SessionInfo");
		if (info != null) {
			if (XmlUtils.isParsableAs(info, "SID", String.class)) {
				sid = XmlUtils.getChildText(info, "SID");
			}
			if (XmlUtils.isParsableAs(info, "Challenge", String.class)) {
				challenge = XmlUtils.getChildText(info, "Challenge");
			}
		}
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return "/login_sid.lua";
	}

	@Override
	public boolean isValid() {
		return !StringUtils.isEmpty(sid) && !StringUtils.isEmpty(challenge);
	}

	public String getChallenge() {
		return challenge;
	}

}
