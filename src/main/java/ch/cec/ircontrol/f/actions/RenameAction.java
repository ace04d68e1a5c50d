/*
 * Sends a MoveRequest from the "old" attribute to the "new" attribute to the resolved device; no
 * reply value is read or stored, and either attribute goes through unchanged even if null.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.MoveRequest;

public class RenameAction extends ActionBase {

	public RenameAction(BluesoundSystem context, BluesoundAction params) {
		super(context, params);
	}

	public void execute() {
		String src = this.getParams().getAttribute("old");
		String dest = this.getParams().getAttribute("new");
		BluesoundRequest request = new MoveRequest(src, dest);
		this.getDevice().sendCommand(request);
	}

}
