/*
 * Base for devices reached through a gateway. The device counts as online while the BaseGateway2
 * stored under its gateway id is connected. It counts as initialized once reset has found that
 * gateway, whether or not the gateway is reachable.
 */
package ch.cec.ircontrol.device;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway2;

public abstract class GatewayConnectedTarget extends Device2 {

	/**
	 * Set only by reset; nothing shown clears it again.
	 */
	private boolean connected = false;
	
	@Override
	public boolean isInitialized() {
		return connected;
	}
	
	/**
	 * Online while its gateway is connected.
	 */
	@Override
	public boolean isOnline() {
		BaseGateway2 gw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
		return gw != null && gw.isConnected();
	}

	public GatewayConnectedTarget(Node node) {
		super(node);
	}
	
	public GatewayConnectedTarget() {
		
	}

	@Override
	public synchronized void reset() {
		BaseGateway2 gw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
		if (gw != null) {
			if (gw.isConnected()) {
				Log.logVerbose("Device " + getId()	+ " connected to " + gw.getId(), LogCategory.GATEWAYCOMM);
			} else {
				Log.logWithoutThrowable("Device " + getId() + " connected to " + gw.getId() + " (not accessible)", LogCategory.GATEWAYCOMM);
			}
			// Reached whether or not the gateway is connected; only a missing gateway leaves the
			// device uninitialized.
			connected = true;
		} else {
			Log.logWithoutThrowable("There is no Gateway for device " + getId(), LogCategory.CONFIGURATION);

		}
	}
	
	

}
