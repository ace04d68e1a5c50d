/*
 * Short-lived activity that reacts to a USB attach intent. It logs the device and then, on a pool
 * thread, restarts the single registered IrDroidUsbGateway; when there is none or more than one,
 * it creates and starts a new gateway with id "IrDroid". It finishes on every resume, with or
 * without a matching intent.
 */
package ch.cec.ircontrol.irdroid;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

public class IRDroidActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		if (intent != null) {
			UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				Log.log("IRDroid USB Device attached", LogCategory.GATEWAYCOMM);
				if (usbDevice != null)
					Log.log("Device: " + usbDevice.getVendorId() + " " + usbDevice.getProductId(), LogCategory.GATEWAYCOMM);
				
				ThreadPool.execute(new NoOpTask() {
					
					@Override
					public void run() {
						BaseGateway2[] gateways = DeviceStore.getInstance().getGatewaysOfType(IrDroidUsbGateway.class);
						if (gateways != null && gateways.length == 1)
							gateways[0].start();
						else {
							IrDroidUsbGateway gateway = new IrDroidUsbGateway();
							gateway.setId("IrDroid");
							gateway.start();
						}
					}
					
				}, "Initialize IRDroid Gateway");
				
			}
		}
		
		// finish runs right after the task is scheduled, so the gateway may start after the
		// activity is gone.
		finish();
	}
	
}
