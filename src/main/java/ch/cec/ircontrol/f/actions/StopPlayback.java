/*
 * Sends "Stop" to the resolved device, with an "id" parameter only when the action has one, and
 * stores the reply's "result" for getResult.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.GenericRequest;

public class StopPlayback extends ActionBase {

	/**
	 * Holds the last result; null before execute.
	 */
	String result;
	
	public StopPlayback(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		GenericRequest request = new GenericRequest("Stop");
		if (this.getParams().getAttribute("id") != null) {
			request.addParam("id",this.getParams().getAttribute("id"));
		}
		this.getDevice().sendCommand(request);
		result = request.getValue("result");
	}
	
	public String getResult() {
		return result;
	}

}
