/*
 * Command identified by its name, which also serves as its key. It edits through an ItemPage and
 * becomes a MyStromAction2 built from the remote's id and that name. clone creates a new item with
 * the same remote and name and then runs copyTo on it.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.MyStromAction2;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class NamedItem extends Command {

	String name;
	
	public NamedItem(Device2 device, String name2) {
		super(device);
		name = name2;
	}
	
	@Override
	public EditItem getEditItem() {
		return new ItemPage(this);
	}

	@Override
	public Action toModel() {
		Device2 target2 = getRemote();
		return new MyStromAction2(target2.getId(), getKey());
	}

	@Override
	public String getKey() {
		return getName();
	}

	public String getName() {
		return name;
	}

	@Override
	public NamedItem clone() {
		NamedItem clone = new NamedItem(getRemote(), name);
		copyTo(clone);
		return clone;
	}
}
