package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.gateway.BluesoundDevice;

/**
 * Base for actions that act on a Bluesound device: holds the system context and the action whose
 * attributes supply each command's parameters.
 */
public abstract class ActionBase {

	private BluesoundSystem system;
	private BluesoundAction action;
	
	public ActionBase(BluesoundSystem system, BluesoundAction action) {
		this.system = system;
		this.action = action;
	}

	protected BluesoundAction getParams() {
		return action;
	}

	// Uses the device named in the action if known, otherwise the selected gateway
	public BluesoundDevice getDevice() {
		
		String deviceName = action.getAttribute("device");
		BluesoundDevice device = null;
		if (deviceName != null) {
			device = DeviceStore.getInstance().getGateway(deviceName, BluesoundDevice.class);
			if (device != null) {
				return device;
			}
		}
		// Falls back to the selected gateway, and when none is selected to the system's
		// default gateway.
		return getSystem().getSelectedGateway()!=null?getSystem().getSelectedGateway():getSystem().getDefaultGateway();
	}

	protected BluesoundSystem getSystem() {
		return this.system;
	}

}
