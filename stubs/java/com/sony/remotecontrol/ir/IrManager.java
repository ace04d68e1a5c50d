package com.sony.remotecontrol.ir;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Sony IR SDK's manager: activation against a context, and the devices
 * registered on the phone's IR service (kept in one process-wide list, filled by registerDevice).
 */
public class IrManager {

	public interface Listener {
		void onActivated(IrManager irManager);

		void onError(Status status);

		void onDeviceRegistered(Device device);

		void onDeviceUnregistered(Device device);

		void onDeviceAttributeChanged(Device device);
	}

	private static final List<Device> REGISTERED = new ArrayList<Device>();
	private static final List<Listener> LISTENERS = new ArrayList<Listener>();

	IrManager() {
	}

	/**
	 * Activates the manager; without a context the IR service can't be bound and the listener gets
	 * an error.
	 */
	public void activate(Context context, Listener listener) {
		if (context == null) {
			listener.onError(Status.SERVICE_UNAVAILABLE);
			return;
		}
		synchronized (LISTENERS) {
			LISTENERS.add(listener);
		}
		listener.onActivated(this);
	}

	public List<Device> getRegisteredDevices() {
		synchronized (REGISTERED) {
			return new ArrayList<Device>(REGISTERED);
		}
	}

	/**
	 * Registers a device on the IR service (what the phone's remote-control setup does) and tells
	 * the active listeners.
	 */
	public static void registerDevice(Device device) {
		synchronized (REGISTERED) {
			REGISTERED.add(device);
		}
		List<Listener> listeners;
		synchronized (LISTENERS) {
			listeners = new ArrayList<Listener>(LISTENERS);
		}
		for (Listener l : listeners) {
			l.onDeviceRegistered(device);
		}
	}
}
