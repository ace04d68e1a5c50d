/*
 * Runs a named action on a configured device: doExecute looks the device up by id in the
 * DeviceStore and hands it the command name and the parameter sink. An unknown id is logged as a
 * configuration problem and triggers a check of the FritzBoxGateway gateways.
 */
package ch.cec.ircontrol.fritzbox;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class ActionRequest extends CommandRequest {

	private Sink parameters;

	public ActionRequest(String id, String action, Sink parameters) {
		super(id, action);
		this.parameters = parameters;
	}

	@Override
	public void doExecute() {
		Log.log("Execute Fritz!Action " + getCommand(), LogCategory.ACTION);
		Device2 device = DeviceStore.getInstance().getControlById(getDevice());
		if (device != null) {
			// The device receives the command name at index 0 and the parameter sink at index 1.
			device.execute(this, new Object[] { getCommand(), parameters });
		} else {
			Log.logWithoutThrowable("Device not found " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
			IRControlApplication.getInstance().checkGatewaysOf(FritzBoxGateway.class);
		}
	}

	public boolean isRetryable() {
		return false;
	}

}
