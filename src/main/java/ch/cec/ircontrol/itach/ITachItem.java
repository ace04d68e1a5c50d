/*
 * A command identified only by an item id, which also serves as its key; toModel turns it into a
 * generic action naming the remote device and that key.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class ITachItem extends Command {
	String itemId;

	public ITachItem(Device2 remote, String itemId)
	{
		super(remote);
		this.itemId=itemId;
	}

	@Override
	public EditItem getEditItem() {
		return new ITachItemEditor(this);
	}

	@Override
	public Action toModel() {
		Device2 device = getRemote();
		// The action refers to the device by id, so getRemote must not be null when this is
		// called.
		return new GenericDeviceAction(device.getId(), getKey());
	}


	@Override
	public ITachItem clone() {
		ITachItem item = new ITachItem(getRemote(), itemId);
		copyTo(item);
		return item;
	}

	@Override
	public String getKey()
	{
		return getItemId();
	}

	public String getItemId() {
		return this.itemId;
	}
}
