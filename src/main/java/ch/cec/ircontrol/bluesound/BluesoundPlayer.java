/*
 * Wraps a BluesoundAction as a Command bound to a Device2. It offers no edit item or model form,
 * and clones share the same action instance rather than a new one.
 */
package ch.cec.ircontrol.bluesound;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class BluesoundPlayer extends Command {

	private BluesoundAction action;

	public BluesoundPlayer(Device2 remote, BluesoundAction action) {
		super(remote);
		this.action = action;
	}

	@Override
	public EditItem getEditItem() {
		return null;
	}

	@Override
	public Action toModel() {
		return null;
	}

	@Override
	public Command clone() {
		BluesoundPlayer p = new BluesoundPlayer(getRemote(), action);
		copyTo(p);
		return p;
	}

	public BluesoundAction getAction() {
		return action;
	}

	/**
	 * Delegates to the shared action, so refreshing a clone also refreshes the original.
	 */
	public void refresh() {
		action.update();
	}
	
	
}
