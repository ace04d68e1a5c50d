package com.sony.remotecontrol.ir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a device registered on the Sony IR service: its identity, its keys, and sendKey,
 * which emits a key of this device and records it (getSentKeys) in place of the IR LED.
 */
public class Device {

	private final int instanceId;
	private final String manufacturerName;
	private final String deviceName;
	private final List<Key> keys;
	private final List<Key> sent = Collections.synchronizedList(new ArrayList<Key>());

	public Device(int instanceId, String manufacturerName, String deviceName, List<Key> keys) {
		this.instanceId = instanceId;
		this.manufacturerName = manufacturerName;
		this.deviceName = deviceName;
		this.keys = keys;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public List<Key> getKeyList() {
		return keys;
	}

	/**
	 * Sends a key of this device; false for a key the device does not have.
	 */
	public boolean sendKey(Key key) {
		if (key == null || !keys.contains(key)) {
			return false;
		}
		sent.add(key);
		return true;
	}

	public List<Key> getSentKeys() {
		return new ArrayList<Key>(sent);
	}
}
