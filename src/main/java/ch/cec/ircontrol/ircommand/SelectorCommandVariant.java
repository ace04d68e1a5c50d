/*
 * Keeps SelectorCommand's encoding unchanged; both constructors only delegate to the superclass,
 * including the random selector.
 */
package ch.cec.ircontrol.ircommand;

import org.w3c.dom.Node;

/**
 * Variant of the selector command
 * 
 */
public class SelectorCommandVariant extends SelectorCommand {
	public SelectorCommandVariant(){
		super();
	}
	public SelectorCommandVariant(Node mn) {
		super(mn);
	}

}
