/*
 * A generic device action that also carries a Sink of settings. On execution it resolves the
 * device name through DeviceStore.getControl and passes the command and the settings together as
 * the argument array. Device and command handling come from GenericDeviceAction.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class GenericAction extends GenericDeviceAction {
	private Sink settings;

	public GenericAction() {
	}

	public GenericAction(String device, String command, Sink settings) {
		super(device, command);
		this.settings = settings;
	}

	@Override
	public void copyTo(Action target) {
		super.copyTo(target);
		if (target instanceof GenericAction) {
			GenericAction action = (GenericAction) target;
			// Clones share the same Sink object, because only the reference is copied.
			action.settings = this.settings;
		}
	}

	@Override
	public Action clone() {
		GenericAction action = new GenericAction();
		copyTo(action);
		return action;
	}

	@Override
	public void doExecute() {
		Log.log("Execute Generic Action " + getCommand(), LogCategory.ACTION);
		Device2 targetDev = DeviceStore.getInstance().getControl(getDevice(), Device2.class);
		if (targetDev != null) {
			targetDev.execute(this, new Object[] { getCommand(), settings });
		} else if (DeviceStore.getInstance().isInitialized()){
			Log.logWithoutThrowable("Invalid device configuration in Generic Action " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
		}
	}

	@Override
	public boolean isBlocking() {
		return super.isBlocking();
	}
}
