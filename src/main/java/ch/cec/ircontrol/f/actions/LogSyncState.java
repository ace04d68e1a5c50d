/*
 * Offers each connected gateway to the system's accept, then logs the active group with its master
 * and slaves in the GATEWAYCOMM category.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BluesoundDevice;

public class LogSyncState extends ActionBase {

	public LogSyncState(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		// accept runs for every connected device before the active gateways are read below.
		BluesoundDevice[] bluesoundGateways = getSystem().getGateways();
		for(BluesoundDevice bluesoundDevice : bluesoundGateways)
			if(bluesoundDevice.isConnected())
				getSystem().accept(bluesoundDevice);

		BluesoundDevice[] gws = getSystem().getActiveGateways();
		String log = "No Group";
		// Index 0 is logged as master; e.g. ids A, B, C give "Master: A, Slave: B, Slave: C", and
		// an empty array leaves "No Group".
		for (int i = 0; i < gws.length; i++) {
			if (i == 0) {
				log = "Master: " + gws[i].getId();
			} else {
				log += ", Slave: " + gws[i].getId();
			}
		}

		Log.log("Sync State: " + log, LogCategory.GATEWAYCOMM);

	}

}
