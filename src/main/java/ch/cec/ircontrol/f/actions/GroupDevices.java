package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.AddSlaves;
import ch.cec.ircontrol.api.request.RemoveSlaves;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.BluesoundDevice.SyncType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Toggles a device in or out of the active group; the first active gateway is treated as master.
 */
public class GroupDevices extends ActionBase {

	public GroupDevices(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {

		String deviceName = this.getParams().getAttribute("device");

		BluesoundDevice toToggle = this.getSystem().getGatewayById(deviceName);

		BluesoundDevice[] gws = this.getSystem().getActiveGateways();
		
		List<BluesoundDevice> activeGateways = new ArrayList<>();
		Collections.addAll(activeGateways, gws);

		// Membership decides between leaving the group and joining it.
		if (activeGateways.contains(toToggle)) {
			// Device is grouped already
			if (activeGateways.get(0).equals(toToggle)) {
				// We are the master of the Grouping --> Disband the Group

				if (activeGateways.size() > 1) {

					// Slaves are every active gateway after index 0, e.g. four actives give three
					// slave IPs.
					String[] slaves = new String[activeGateways.size() -1];
					for (int i=0;i < slaves.length;i++)
						slaves[i] = activeGateways.get(i+1).getIp();
					toToggle.sendCommand(new RemoveSlaves(slaves));
				}
				
				// Set all group members to sync type "independent"
				for (BluesoundDevice slave : activeGateways) {
					EventBus.fire(new Event(slave.getId(), "SyncType", SyncType.INDEPENDENT));
				}

				this.getSystem().clearActiveGateways();
			} else {
				// We are a slave on the grouping and want to remove us --> Disband only this slave
				RemoveSlaves removeRequest = new RemoveSlaves(new String[] {toToggle.getIp()});
				// A slave is removed through the master, which is at index 0.
				activeGateways.get(0).sendCommand(removeRequest);

				this.getSystem().removeActive(toToggle);

				// Size 2 means only master and this slave were grouped, so the master is left
				// alone.
				if (activeGateways.size() == 2) {
					
					// the group is empty if we remove the last slave, so set the master to "independent" as well
					EventBus.fire(new Event(activeGateways.get(0).getId(), "SyncType", SyncType.INDEPENDENT));
					
					this.getSystem().clearActiveGateways();
					
				}

			}
			// in all cases here, the toggled device itself gets set to independent
			EventBus.fire(new Event(toToggle.getId(), "SyncType", SyncType.INDEPENDENT));
			
		} else {

			// With no active gateways the device becomes the group's first member and the default
			// gateway, without any request to a device.
			if (activeGateways.size() == 0) {
				this.getSystem().insertActive(toToggle, -1);
				
				EventBus.fire(new Event(this.getSystem().getId(), "defaultGateway", toToggle.getId()));

				// mark the newly added master as type CONNECTED
				EventBus.fire(new Event(toToggle.getId(), "SyncType", SyncType.CONNECTED));

			} else {
				// Joining an existing group is requested from the current master before the device
				// is recorded as active.
				AddSlaves addRequest = new AddSlaves(new String[]{toToggle.getIp()});
				activeGateways.get(0).sendCommand(addRequest);

				this.getSystem().insertActive(toToggle, -1);

				// set the previous master to type MASTER
				EventBus.fire(new Event(activeGateways.get(0).getId(), "SyncType", SyncType.MASTER));
	
				// and the new slave to type SLAVE
				EventBus.fire(new Event(toToggle.getId(), "SyncType", SyncType.SLAVE));
				
			}

		}
		
	}
	


}
