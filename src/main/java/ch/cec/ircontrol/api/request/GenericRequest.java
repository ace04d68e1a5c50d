package ch.cec.ircontrol.api.request;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ch.cec.ircontrol.util.XmlUtils;

/**
 * If the result document has a single top level element, puts its text in the
 * value map using the tag name as key, as well as under "type" (tag name) and "result" (text).
 */
public class GenericRequest extends BluesoundRequest {

	public GenericRequest(String cmd) {
		super(cmd);
	}

	@Override
	public Document parseDocument(InputStream inStream) {
		Document doc = super.parseDocument(inStream);
		
		// Document children also include comments or processing instructions, so only a bare
		// single root qualifies; a null doc is returned as is.
		if (doc == null) {
			return doc;
		}
		NodeList resultNodeList = doc.getChildNodes();
		if (resultNodeList.getLength() == 1) {
			Node resultNode = resultNodeList.item(0);
			String type = resultNode.getNodeName();
			String result = XmlUtils.getNodeText(resultNode);
			values.put(resultNode.getNodeName(), result);
			values.put("type", type);
			values.put("result", result);
		}
		
		return doc;
	}



}
