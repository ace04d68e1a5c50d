/*
 * Holds one source entry read from an XML node: its URL-decoded URL, its input type and its text.
 */
package ch.cec.ircontrol.bluesound;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

import java.net.URLDecoder;

import org.w3c.dom.Node;

public class Source {

	private String url;
	private String inputType;
	private String text;

	public Source(Node node) {
		// Fields are read in order, so if decoding the URL fails, all three stay null and the
		// error is only logged.
		try {
			url = URLDecoder.decode(XmlUtils.getAttribute(node, "URL"), "UTF-8");
			inputType = XmlUtils.getAttribute(node, "inputType");
			text = XmlUtils.getAttribute(node, "text");
		} catch (Exception ex) {
			Log.logThrowable("Error while read Blouesound Service", LogCategory.GATEWAYCOMM, ex);
		}
	}

	public String getInputType() {
		return inputType;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

}
