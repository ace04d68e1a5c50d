/*
 * Builds a Move request passing the old and new numbers as parameters.
 */
package ch.cec.ircontrol.api.request;

public class MoveRequest extends BluesoundRequest {

	public MoveRequest(String fromNumber, String toNumber) {
		super ("Move");
		
		addParam ("old", fromNumber);
		addParam ("new", toNumber);
	}
	
}
