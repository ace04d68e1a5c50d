/*
 * Deletes the item given by the numeric "id" attribute on the resolved device and stores the
 * request's "deleted" value as the action's result; a missing or non-numeric id makes parseInt
 * throw.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.DeleteRequest;

public class DeleteItem extends ActionBase {

	public DeleteItem(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		BluesoundRequest request = new DeleteRequest(Integer.parseInt(this.getParams().getAttribute("id")));
		this.getDevice().sendCommand(request);
		this.getParams().setResult(request.getValue("deleted"));
	}

}
