/*
 * Keeps CodeCommand's encoding unchanged; both constructors only delegate to the superclass.
 */
package ch.cec.ircontrol.ircommand;

import org.w3c.dom.Node;

/**
 * Alternative CODE command
 * 
 */
public class CodeCommandAlt extends CodeCommand {
	public CodeCommandAlt(){
		super();
	}
	public CodeCommandAlt(Node mn) {
		super(mn);
	}

}
