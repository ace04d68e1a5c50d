/*
 * Makes sure the master named by the "master" attribute groups all listed "slave" devices. The
 * master's sync status is fetched first; if every listed slave's IP is already among its slaves,
 * nothing is sent. Otherwise each listed slave is detached from the master it reports, or releases
 * its own slaves if it leads a group. After that, a single AddSlaves request with all listed IPs
 * goes to the master.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.AddSlaves;
import ch.cec.ircontrol.api.request.RemoveSlaves;
import ch.cec.ircontrol.api.request.SyncStatusRequest;
import ch.cec.ircontrol.gateway.BluesoundDevice;

import java.util.ArrayList;

public class SyncSlaves extends ActionBase {

	public SyncSlaves(BluesoundSystem context, BluesoundAction action) {
		super(context, action);

		new ArrayList<String>();
	}

	/**
	 * True when the master reports at least one slave; with none, the expectation check is skipped
	 * and regrouping follows.
	 */
	private boolean hasTargets(SyncStatusRequest master) {
		return master.getSlaves().length > 0;
	}

	/**
	 * A null or empty master name maps to null, so the caller treats the device as not attached to
	 * another master.
	 */
	private String getTargetKey(SyncStatusRequest fslave) {
		String master = fslave.getMaster();
		if (master == null || master.length() == 0) {
			return null;
		} else {
			return master;
		}
	}

	public void execute() {

		String masterName = this.getParams().getAttribute("master");

		BluesoundDevice m = this.getSystem().getGatewayById(masterName);

		SyncStatusRequest masterStatus = new SyncStatusRequest();
		m.sendCommand(masterStatus, true);

		boolean syncSlaves = false;
		if (hasTargets(masterStatus)) {
			
			String[] slavesExpected = this.getParams().getValues("slave");
			// Counts listed slaves whose IP appears among the master's slaves; e.g. listed A, B
			// with only A attached give 1 of 2, so regrouping runs.
			int expectationsMet = 0;
			for (String slaveName : slavesExpected) {
				BluesoundDevice fromGw = this.getSystem().getGatewayById(slaveName);
				for (String slave : masterStatus.getSlaves()) {
					if (fromGw.getIp().equals(slave)) {
						expectationsMet++;
						break;
					}
				}
			}

			if (expectationsMet == this.getParams().getValues("slave").length) {
				syncSlaves = true;
			}
			
		}
		
		if (!syncSlaves) {
			for (String slaveName : this.getParams().getValues("slave")) {
				BluesoundDevice fromGw = this.getSystem().getGatewayById(slaveName);
				SyncStatusRequest slaveStatus = new SyncStatusRequest();
				fromGw.sendCommand(slaveStatus, true);
				String targetKey = getTargetKey(slaveStatus);
				if (targetKey != null) {
					// Slave maybe already associated
					BluesoundDevice slGw = this.getSystem().findGatewayByName(targetKey);
					String rip = fromGw.getIp();
					slGw.sendCommand(new RemoveSlaves(new String[] {rip}));
				} else {
					if (slaveStatus.getSlaves().length > 0) {
						// The slave is itself a master: remove its own slaves
						String[] slaves = slaveStatus.getSlaves();
						fromGw.sendCommand(new RemoveSlaves(slaves));
					}
				}
			}
			String[] slaves = this.getParams().getValues("slave");
			String[] slips = new String[slaves.length];
			for (int i = 0; i < slaves.length; i++) {
				BluesoundDevice sgw = this.getSystem().getGatewayById(slaves[i]);
				slips[i] = sgw.getIp();
			}
			// All listed IPs are added in list order, in one request, after the detaching above.
			m.sendCommand(new AddSlaves(slips));	
		}
	}

}
