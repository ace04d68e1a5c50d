/*
 * Shared accessors for actions that name a target device and a command string.
 */
package ch.cec.ircontrol.action;

public interface DeviceCommand
{
	public void setDevice(String device);
	public String getDevice();
	public String getCommand();
}
