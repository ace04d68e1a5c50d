/*
 * Sends a playback command chosen from the action. An explicit "op" attribute is sent as given;
 * otherwise the status is fetched and "Pause" is sent while the device plays or streams, else the
 * action's operation name.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.api.request.StatusRequest;

public class TogglePlayback extends ActionBase {

	private String result;
	/**
	 * This value is kept across calls, so an id set once is still used by later executions of the
	 * same object.
	 */
	private String id;
	
	public TogglePlayback(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		BluesoundRequest status = new StatusRequest();
		String op = this.getParams().getAttribute("op");
		String action = this.getParams().getOperation();
		if (this.getParams().getAttribute("id") != null) {
			id = this.getParams().getAttribute("id");
		}
		String command = "Pause";
		if (op == null) {
			this.getDevice().sendCommand(status, true);
			if (!("play".equals(status.getValue("state")) || "stream".equals(status.getValue("state")))) {
				command = action;
			}
		} else {
			command = op;
		}
		GenericRequest request = new GenericRequest(command);
		String sid = id;
		if (sid != null) {
			request.addParam("id", sid);
		}
		this.getDevice().sendCommand(request);
		result = request.getValue("result");		
		if (id != null) {
			// With an id, the status request is sent once more after the command.
			this.getDevice().sendCommand(status);		
		}
		
	}

	public String getResult() {
		return result;
	}

}
