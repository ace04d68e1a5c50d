/*
 * Base for the player's HTTP commands: it opens the request through HttpRequest and parses the XML
 * reply into a DOM document plus two string maps. open calls parseDocument, records whether a
 * stream arrived, and then calls onLoaded. parseDocument finds the element named by getNodeName
 * and stores its attributes in attributes and its child texts in values. Subclasses call super
 * first and then extract lists, and they override getNodeName when the reply's element differs
 * from the command path.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;
import ch.cec.ircontrol.util.XmlUtils;

public abstract class BluesoundRequest extends HttpRequest {

	protected Document doc;
	protected HashMap<String, String> attributes = new HashMap<String, String>();
	protected HashMap<String, String> values = new HashMap<String, String>();
	private boolean loaded = false;
	
	public BluesoundRequest(String path) {
		super(null, path);
	}
	
	@Override
	public InputStream open() {
		InputStream result = super.open();
		// loaded only reflects that a stream was returned, not that parsing succeeded; onLoaded
		// runs either way.
		boolean success = result != null;
		
		if (success) {
			parseDocument(result);
		}
		
		loaded = success;
		
		onLoaded();
		
		// The returned stream has already been read by parseDocument, and it is closed after a
		// successful parse.
		return result;
	}
	
	
	protected synchronized Document parseDocument(InputStream inStream) {
		try {
			InputSource inSrc = new InputSource( new InputStreamReader( inStream, "UTF-8") );
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//do not resolve external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				//parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Clears the current thread's interrupt flag before the parse starts.
			Thread.interrupted();
			doc = builder.parse(inSrc);
			inStream.close();

			Node commandNode = XmlUtils.findChild(doc, getNodeName());
			if (commandNode != null) {
				//root node attributes
				NamedNodeMap nodeMap = commandNode.getAttributes();
				for(int i=0; i < nodeMap.getLength(); i++) {
					Node node = nodeMap.item(i);
					String name = node.getNodeName();
					String value = node.getNodeValue();
					attributes.put(name, value);
				}
				
				//childnodes
				Node[] commandChildNodes = XmlUtils.getChildNodesByName(commandNode, null);
				// Children are keyed by tag name, so a repeated tag keeps only the last text.
				for (Node child : commandChildNodes) {
					if (child != null) {
						String name = child.getNodeName();
						String value = XmlUtils.getNodeText(child);
						values.put(name, value);
					}
				}
			}	
		}
		
		catch (Exception e) {
			Log.logThrowable("Error while processing Bluesound Command result " + getCommandName(), LogCategory.GATEWAYCOMM, e);
		}
		
		return doc;
	}

	/**
	 * Hands over the same map instances rather than copies, so later puts through either request
	 * show in both; doc and loaded are not copied.
	 */
	public void copyTo (BluesoundRequest copy) {
		copy.attributes = attributes;
		copy.values = values;		
	}
	
	public String getAttribute(String key) {
		return attributes.get(key);
	}
	
	/**
	 * Returns null when no value was stored at all, an empty string for a key missing from a
	 * non-empty map, and otherwise the value; for example, with only key a stored, asking for b
	 * gives an empty string.
	 */
	public synchronized String getValue(String key) {
		if (values.size() == 0) return null;
		String r = values.get(key);
		if (r != null) return r;
		return "";
	}
	
	public void putValue(String key, String value) {
		values.put(key, value);
	}
	
	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	public String[] getValueNames() {
		return values.keySet().toArray(new String[values.size()]);
	}

	public String getCommandName() {
		return getPath();
	}

	/**
	 * Returns the parent node name to parse the response
	 */
	protected String getNodeName() {
		return getCommandName();
	}
	
	public Document getDocument() {
		return doc;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Subclasses may process the result 
	 */
	public void onLoaded() {
	}
	
}
