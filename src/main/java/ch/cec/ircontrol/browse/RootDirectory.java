/*
 * Builds the top radio menu from an XML response, turning each link item under the radiotime child
 * into a BrowseDirectory and skipping other item types; it has no title.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class RootDirectory extends MenuNode {

	public RootDirectory(BluesoundSystem device, MenuNode parent, Node node)
	{
		super(parent, node);
		Node radioTime = XmlUtils.findChild(node, "radiotime");
		for (Node n : XmlUtils.getChildNodesByName(radioTime, "item")) {
			if ("link".equals(XmlUtils.getAttribute(n, "type"))) {
				addChild(new BrowseDirectory(device, this, n));
			}
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public Kind getKind() {
		return Kind.DIRECTORY;
	}

}
