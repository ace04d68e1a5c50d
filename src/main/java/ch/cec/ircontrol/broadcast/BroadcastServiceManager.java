/*
 * Keeps one lazily created instance per BroadcastService class. As a Sink, it applies each
 * discovered IP to every stored gateway with the same MAC and starts those gateways that are not
 * ready.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.util.StringUtils;

import java.util.HashMap;

public class BroadcastServiceManager implements Sink {

	private static BroadcastServiceManager instance;
	
	private HashMap<Class<? extends BroadcastService>, BroadcastService> services = new HashMap<Class<? extends BroadcastService>, BroadcastService>();
	
	private BroadcastServiceManager() {
	}
	
	public static BroadcastServiceManager getInstance() {
		if (instance == null) {
			instance = new BroadcastServiceManager();
		}
		
		return instance;
	}

	/**
	 * Missing services are built with the no-argument constructor and cached. Any failure is
	 * logged and null is returned.
	 */
	public synchronized <T extends  BroadcastService> T getService(Class<T> serviceType) {
		
		try {
			BroadcastService service = this.services.get(serviceType);
			if (service == null) {
				service = serviceType.newInstance();
				this.services.put(serviceType, service);
			}
			
			return (T)service;
		}
		catch (Exception e) {
			Log.logThrowable("Error while creating " + serviceType.getSimpleName(), LogCategory.CORE, e);
		}
		
		return null;
	}
	
	/**
	 * Forgets the cached services without stopping them; the next getService builds new ones.
	 */
	public void reset() {
		this.services.clear();
		Log.log("Broadcasting Service Manager reseted", LogCategory.APPLICATION);
	}

	@Override
	public void write(Object object) {
		if (object instanceof BroadcastData) {
			BroadcastData data = (BroadcastData)object;
			
			
			String mac = data.getMac();
			// Answers without a MAC, or without an IP, change nothing.
			if (!StringUtils.isEmpty(mac)) {
				for (GatewayDevice unit : DeviceStore.getInstance().getGatewaysByMac(mac)) {
					if (data.getIp() != null) {
						unit.setIp(data.getIp());
						// Only gateways that are not ready are started, so a gateway that already
						// runs just gets the new IP.
						if (!unit.isReady()) {
							unit.start();
							unit.startWorkerThread();
						}
						
					}
				}
			}
			
		}
	}

	public void init() {
		
	}
	
}
