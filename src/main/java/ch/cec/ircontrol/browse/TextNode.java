/*
 * Heading entry whose title is the text attribute of its XML element, or of the element's parent
 * when that attribute is absent. The three-argument constructor then puts in a default if the text
 * is still null or empty. Its kind is null.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class TextNode extends MenuNode {

	private String text;

	public TextNode(MenuNode parent, Node node)
	{
		super(parent, node);

		text = XmlUtils.getAttribute(node, "text");
		if (text == null) {
			node = node.getParentNode();
			text = XmlUtils.getAttribute(node, "text");
		}
	}

	public TextNode(MenuNode parent, Node node, String defaultText)
	{
		this(parent, node);
		if (text == null || text.length() == 0) {
			text = defaultText;
		}
	}

	@Override
	public String getTitle() {
		return text;
	}

	@Override
	public Kind getKind() {
		return null;
	}
}
