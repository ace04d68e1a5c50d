/*
 * Expands a radio link entry lazily. The first getKind call sends a RadioBrowse request for the
 * entry's URL through the device's default gateway, stores the returned document and adds children
 * from it; later calls return at once. Each group of children opens with a TextNode heading,
 * followed by AudioItem leaves and nested BrowseDirectory links.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BrowseDirectory extends ContainerNode {

	private Document document;
	private BluesoundSystem device;

	public BrowseDirectory(BluesoundSystem device, MenuNode parent, Node node)
	{
		super(parent, node);
		this.device = device;
	}

	protected void addNodes(Node node)
	{
		String text = XmlUtils.getAttribute(node, "text");
		// The heading takes the element's own text, or this directory's text when that is missing
		// or empty.
		addChild(new TextNode(this, node, text == null || text.isEmpty() ? getAttribute("text") : text));
		for (Node n : XmlUtils.getChildNodesByName(node, "item")) {
			MenuNode item;
			String t = XmlUtils.getAttribute(n, "type");
			if ("audio".equals(t)) {
				item = new AudioItem(device, this, n);
			}
			else if ("link".equals(t)) {
				item = new BrowseDirectory(device, this, n);
			}
			else {
				// Items of any other type, or with no type, are left out.
				continue;
			}
			addChild(item);
		}
	}

	@Override
	public String getTitle()
	{
		return getAttribute("text");
	}

	@Override
	public Kind getKind() {
		if (document != null) {
			return Kind.DIRECTORY;
		}
		// the directory content is requested on first access
		try {
			if (document == null) {
				GenericRequest ar = new GenericRequest("RadioBrowse");
				ar.addParam("url", getAttribute("URL"));
				device.getDefaultGateway().sendCommand(ar);
				document = ar.getDocument();
			}

			Node radioTime = XmlUtils.findChild(document, "radiotime");
			if (radioTime != null) {
				if (XmlUtils.isParsableAs(radioTime, "category", String.class)) {
					for (Node n : XmlUtils.getChildNodesByName(radioTime, "category")) {
						addNodes(n);
					}
				}
				else {
					addNodes(radioTime);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return Kind.DIRECTORY;
	}
}
