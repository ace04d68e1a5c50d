/*
 * Keeps SelectorCommand's encoding unchanged; both constructors only delegate to the superclass.
 */
package ch.cec.ircontrol.ircommand;

import org.w3c.dom.Node;

/**
 * Alternative selector command
 * 
 */
public class SelectorCommandAlt extends SelectorCommand {
	public SelectorCommandAlt(){
		super();
	}
	public SelectorCommandAlt(Node mn) {
		super(mn);
	}

}
