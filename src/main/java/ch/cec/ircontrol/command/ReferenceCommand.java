/*
 * Ties a command of a device to a ColorAction held in target. toModel does not return target; it
 * builds a new ColorAction from the device id and the key.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

/**
 * A command that carries the colour action it is sent for; the gateway reads state and colour from
 * that action.
 */
public class ReferenceCommand extends Command {
	private ColorAction target;

	public ReferenceCommand(Device2 remote) {
		super(remote);
	}

	@Override
	public EditItem getEditItem() {
		return new CommandEditor(this) {
		};
	}

	@Override
	public Action toModel() {
		return new ColorAction(getRemote().getId(), getKey());
	}

	@Override
	public void copyTo(Command command) {
		super.copyTo(command);
		// Only the reference is copied, so the clone and the original share the same ColorAction.
		if (command instanceof ReferenceCommand) {
			((ReferenceCommand) command).target = target;
		}
	}

	@Override
	public ReferenceCommand clone() {
		ReferenceCommand clone = new ReferenceCommand(getRemote());
		copyTo(clone);
		return clone;
	}

	public ColorAction getTarget() {
		return target;
	}

	public void setTarget(ColorAction target) {
		this.target = target;
	}
}
