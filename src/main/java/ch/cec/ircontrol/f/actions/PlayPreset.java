/*
 * Sends a "Preset" request with the action's "id" attribute to the resolved device and keeps the
 * reply's "result" value for getResult.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.GenericRequest;

public class PlayPreset extends ActionBase {

	/**
	 * Null until execute has run.
	 */
	String result;
	
	public PlayPreset(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {

		GenericRequest request = new GenericRequest("Preset");
		request.addParam("id",this.getParams().getAttribute("id"));
		this.getDevice().sendCommand(request);
		result = request.getValue("result");
		
	}

	public String getResult() {
		return result;
	}

}
