/*
 * Sends Delete with the given id as a decimal string, then copies the reply's deleted text into
 * values under the key deleted.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;

import org.w3c.dom.Document;

import ch.cec.ircontrol.util.XmlUtils;

public class DeleteRequest extends BluesoundRequest {

	public DeleteRequest(int id) {
		super ("Delete");
		
		addParam ("id", Integer.toString(id));		
	}
	
	@Override
	protected Document parseDocument(InputStream inStream) {
		Document document = super.parseDocument(inStream);
		
		try {
			String msg = XmlUtils.getChildText(document, "deleted");
			values.put("deleted", msg);
		} catch (Exception e) {}
		
		return document;
	}
}
