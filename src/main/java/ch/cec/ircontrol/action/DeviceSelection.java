/*
 * Contract for editors that hold a chosen Device2, accept command text and limit which device
 * classes can be picked.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.device.Device2;

public interface DeviceSelection {
	public void setDevice(Device2 device);
	public void setCommandText(String name);
	public Device2 getDevice();
	public Class<? extends Device2>[] getDeviceTypes();
}
