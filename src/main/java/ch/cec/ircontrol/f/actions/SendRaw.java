/*
 * Sends a GenericRequest named by the action's operation, with no parameters, to the resolved
 * device and keeps the reply's "result" value for getResult.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.GenericRequest;

public class SendRaw extends ActionBase {

	/**
	 * Null until execute has run.
	 */
	String result;
	
	public SendRaw(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		BluesoundRequest request = new GenericRequest(this.getParams().getOperation());
		this.getDevice().sendCommand(request);
		result = request.getValue("result");
	}
	
	public String getResult() {
		return result;
	}

}
