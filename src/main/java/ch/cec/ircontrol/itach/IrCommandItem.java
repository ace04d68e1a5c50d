/*
 * A command item that carries only a command id, which also serves as its key. It is built without
 * a parent, and toModel turns it into a generic device action addressed by the owning remote's id
 * and that key.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class IrCommandItem extends Command{

	String commandId;

	public IrCommandItem(String commandId) {
		super(null);
		this.commandId = commandId;
	}

	@Override
	public EditItem getEditItem() {
		return new IrCommandItemView(this);
	}

	@Override
	public Action toModel() {
		Device2 parent = this.getRemote();
		return new GenericDeviceAction(parent.getId(), this.getKey());
	}

	@Override
	public IrCommandItem clone() {
		IrCommandItem copy = new IrCommandItem(commandId);
		copyTo(copy);
		return copy;
	}

	@Override
	public String getKey() {
		return getCommandId();
	}

	public String getCommandId() {
		return commandId;
	}

}
