/*
 * Abstract base for menu nodes that hold children; it only forwards both MenuNode constructors.
 */
package ch.cec.ircontrol.browse;

import org.w3c.dom.Node;

public abstract class ContainerNode extends MenuNode {

	public ContainerNode(MenuNode parent) {
		super(parent);
	}

	public ContainerNode(MenuNode parent, Node node) {
		super(parent, node);
	}
}
