/*
 * Discovery service for IrDroid USB gateways. Each startDiscovery call scans the currently
 * attached USB devices, logs them, and publishes one BroadcastData tagged with IrDroidUsbGateway
 * for each device whose vendor and product equal the gateway's constants. createDevice turns any
 * such announcement into a new gateway.
 */
package ch.cec.ircontrol.irdroid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;

public class IRDroidDiscovery extends BroadcastService {

	@Override
	protected void startDiscovery() {
		Log.log("Start IRDroid Broadcast Service", LogCategory.GATEWAYCOMM);
		UsbManager usbManager = (UsbManager) IRControlApplication.getInstance().getSystemService(Context.USB_SERVICE);
		
		if (usbManager != null) {
			for (UsbDevice device : usbManager.getDeviceList().values()) {
				Log.log("USB Device: Vendor=" + device.getVendorId() + " ProductId=" + device.getProductId(), 
						LogCategory.GATEWAYCOMM);

				if (device.getVendorId() == IrDroidUsbGateway.vendorId &&
					device.getProductId() == IrDroidUsbGateway.productId) {
					BroadcastData publishData = new BroadcastData(null, null, null);
					publishData.setServiceClass(IrDroidUsbGateway.class);
					publish(publishData);
				}
			}
		}
	}

	/**
	 * Nothing to stop: the scan in startDiscovery is finished before it returns.
	 */
	@Override
	public void stopDiscovery() {
	}

	@Override
	public boolean supportsType(Class<? extends BaseGateway2> clazz) {
		return IrDroidUsbGateway.class.equals(clazz);
	}

	@Override
	public BaseGateway2 createDevice(BroadcastData broadcastData) {
		// The broadcast data is not consulted; every call returns a fresh gateway.
		return new IrDroidUsbGateway();
	}

}
