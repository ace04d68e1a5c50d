package ch.cec.ircontrol.browse;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the browse tree. Each node keeps its parent, an ordered list of children and, when built
 * from an XML element, that element's attributes as name-value strings. Subclasses supply the
 * title and kind, and getKind may fill in children on demand.
 */
public abstract class MenuNode {

	public enum Kind {
		DIRECTORY,
		ELEMENT,
	}

	private HashMap<String,String> values = new HashMap<>();
	private ArrayList<MenuNode> children = new ArrayList<>();
	private MenuNode parent;

	public MenuNode(MenuNode parent)
	{
		this.parent = parent;
	}

	public MenuNode(MenuNode parent, Node node)
	{
		this.parent = parent;
		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null) {
			for (int i = 0; i < nnm.getLength(); i++) {
				Node n = nnm.item(i);
				values.put(n.getNodeName(), n.getNodeValue());
			}
		}
	}

	public String getAttribute(String name)
	{
		return values.get(name);
	}

	public void addChild(MenuNode item)
	{
		children.add(item);
	}

	public MenuNode[] getChildren()
	{
		// Returns a new array, so changes to it do not reach the child list.
		return children.toArray(new MenuNode[children.size()]);
	}

	public String getImage()
	{
		return null;
	}

	public MenuNode getParent()
	{
		return parent;
	}

	public abstract String getTitle();

	public abstract Kind getKind();
}
