/*
 * A named command owned by a device; toModel turns it into a generic device action that carries
 * the owning device's id and this command's key.
 */
package ch.cec.ircontrol.appletv;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class AppleCommand extends Command {

	public AppleCommand(Device2 remote, String name) {
		super(remote);
		setId(name);
	}

	@Override
	public EditItem getEditItem() {
		return null;
	}

	@Override
	public Action toModel() {
		GenericDeviceAction act = new GenericDeviceAction();
		act.setDevice(getRemote().getId());
		act.setCommand(this.getKey());

		return act;
	}

    @Override
    public void copyTo(Command target) {
        super.copyTo(target);
    }

    @Override
    public AppleCommand clone() {
        // The constructor already sets the key, so the copy starts with the same key and the same
        // device before copyTo brings over the inherited state.
        AppleCommand copy = new AppleCommand(getRemote(), getKey());

        copyTo(copy);

        return copy;
    }

}
