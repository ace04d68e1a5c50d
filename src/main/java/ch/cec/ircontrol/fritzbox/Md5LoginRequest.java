/*
 * Logs in by answering a challenge: the constructor builds the response as the challenge, a dash
 * and an MD5 hex digest, and getPath sends it with the username as query parameters. setDocument
 * parses the SessionInfo reply, after which getSid yields the session id.
 */
package ch.cec.ircontrol.fritzbox;

import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

public class Md5LoginRequest extends FritzRequest {

	private String username;
	private String response;

	private String sid;
	private String challenge;

	@Override
	public void setDocument(Document document) {
		super.setDocument(document);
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

	public Md5LoginRequest(String username, String pass, String challenge) {
		this.username = username;
		this.challenge = challenge;

		try {
			// The hash covers challenge, dash and password, so challenge "1234abcd" gives
			// "1234abcd-" plus 32 hex digits. If md5Hex returns null, the text ends in "-null".
			response = challenge + "-" + md5Hex(challenge + "-" + pass);
		} catch (Exception x) {
		}
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	public String md5Hex(String toBeHashed) {
		try {
			// The characters are hashed as UTF-16LE, two bytes each, so the digest differs from
			// one over UTF-8 bytes.
			byte[] utf16String = toBeHashed.getBytes("UTF-16LE");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(utf16String);
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// OR-ing in 0x100 forces three hex digits: byte 0x0A gives "10a", and substring(1,
				// 3) keeps "0a", so each byte yields exactly two lowercase digits.
				String hex = Integer.toHexString(0xFF & digest[i] | 0x100);
				hexString.append(hex.substring(1, 3));
			}
			return hexString.toString();
		} catch (Exception e) {
			Log.logWithoutThrowable("Error while calculating MD5 Hash", LogCategory.CORE);
		}
		return null;
	}

	@Override
	public String getPath() {
		return "/login_sid.lua?username=" + username + "&response=" + response;
	}

	@Override
	public boolean isValid() {
		return !StringUtils.isEmpty(sid) && !StringUtils.isEmpty(challenge);
	}

	public String getSid() {
		return sid;
	}

}
