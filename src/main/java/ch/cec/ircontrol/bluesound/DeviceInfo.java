/*
 * Discovers players on the local network and keeps them keyed by mac. A single instance is created
 * lazily; it sends a broadcast with resend enabled and registers itself as the Broadcaster's sink,
 * so every reply arrives in write. write probes the replying ip with a SyncStatusRequest and
 * stores the device only when that request loads and yields a mac. Each stored device fires a
 * "Network"/"broadcastresult" event, which getProperties advertises. reset drops the instance, so
 * the next getInstance starts discovery afresh with an empty map.
 */
package ch.cec.ircontrol.bluesound;

import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.SyncStatusRequest;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;

import java.util.HashMap;

public class DeviceInfo implements Sink, PropertyProvider {

	private static DeviceInfo instance;

	private HashMap<String, BluesoundDevice> devices;

	private DeviceInfo() {
		devices = new HashMap<>();
	};

	public static void reset() {
		if (instance != null) {
			instance.devices.clear();
			instance = null;
		}
		Log.log("BluesoundNetwork reseted", LogCategory.APPLICATION);
	}

	public static DeviceInfo getInstance() {
		// Creation and the first broadcast happen under the class lock, so callers racing on first
		// use start discovery only once.
		synchronized (DeviceInfo.class) {
			if (instance == null) {
				instance = new DeviceInfo();
				instance.startBroadcast();
			}
		}
		return instance;
	}

	private void startBroadcast() {

		byte[] message = new byte[] { 0x06,
				0x4C, 0x53, 0x44, 0x50,
				0x01, 0x05, 0x51, 0x01,
				(byte) 0xFF, (byte) 0xFF,
		};

		// Runs on first creation and on every scan; killPortBroadcast for port 11430 comes before
		// the new Broadcaster is set up on the same port.
		Broadcaster.killPortBroadcast(11430);
		synchronized (this) {
			Broadcaster b = new Broadcaster(this);
			b.enableResend();
			b.broadcastBytes(message, Broadcaster.getBroadcastAddress(), 11430, "0.0.0.0");
		}
	}

	public BluesoundDevice findDeviceByName(String name) {
		// Case-insensitive linear search; a null name, or a device without a name, never matches.
		for (BluesoundDevice dev : devices.values()) {
			if (name != null && dev.getName() != null) {
				if (dev.getName().toLowerCase().equals(name.toLowerCase())) {
					return dev;
				}
			}
		}
		return null;
	}

	/**
	 * The player found by discovery with this mac, or null.
	 */
	public BluesoundDevice findByMac(String mac) {
		return mac == null ? null : devices.get(mac);
	}

	@Override
	public void write(Object o) {
		try {
			BroadcastData bdata = (BroadcastData) o;
			BluesoundRequest tagInfoRequest = new SyncStatusRequest();
			BluesoundDevice dev = new BluesoundDevice(bdata.getIp());
			dev.setHostName(bdata.getHostName());
			dev.sendCommand(tagInfoRequest);
			// A device whose status request does not load is dropped without a log. Any failure,
			// including an argument that is not BroadcastData, is logged and swallowed so the sink
			// keeps receiving.
			if (tagInfoRequest.isLoaded()) {
				/* If a device was detected store this one */
				String mac = tagInfoRequest.getAttribute("mac");
				NetworkManager.getInstance().putMac(mac, bdata.getIp());

				if (mac != null) {
					// Only a mac not yet in the map is logged, so repeat replies from the same
					// player log once and just replace the stored device.
					if (devices.get(dev.getMac()) == null) {
						Log.logVerbose(
								"Bluesound Gateway detected at ip "
										+ bdata.getIp(), LogCategory.GATEWAYCOMM);
					}
					devices.put(dev.getMac(), dev);
					EventBus.fire(new Event("Network", "broadcastresult", mac, dev));
				} else {
					Log.logWithoutThrowable("Error while find mac adress for device " + bdata.getIp(), LogCategory.GATEWAYCOMM);
				}
			}
		} catch (Exception ex) {
			Log.logThrowable("Error while processing broadcast result",
					LogCategory.NETWORK, ex);
		}
	}

	public void scan() {
		this.startBroadcast();
	}

	@Override
	public Property[] getProperties() {
		return new Property[] {
			new Property(Property.PropertyOwner.System, "BluesoundNetwork", "Network", Property.PropertyType.String, "broadcastresult")
		};
	}

}
