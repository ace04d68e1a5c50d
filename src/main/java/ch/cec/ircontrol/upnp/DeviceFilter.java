package ch.cec.ircontrol.upnp;

/**
 * 
 * Filter deciding whether a discovered UPnP device is accepted
 *
 */
public interface DeviceFilter {

	/**
	 * Returns true, if this filter accepts the device.
	 * 
	 * @param dev UPnP Device, this filter should analyse
	 * @return true if the device is accepted
	 */
	public boolean accept(UpnpDevice dev);
}
