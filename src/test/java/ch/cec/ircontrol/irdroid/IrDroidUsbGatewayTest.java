/*
 * Tests IrDroidUsbGateway with a USB device registered in Robolectric's UsbManager shadow. The
 * serial link is replaced by the ShadowIrToyConnectionStandIn shadow, which records each signal as
 * an int array of ticks. setUp resets the recorded signals and plugs in a device carrying the
 * gateway's vendor and product ids. It then registers and starts the gateway and an IrDroidTarget
 * named tv. The tests send a Pronto code once and held, send an RC5 code with a long final gap,
 * and run USB discovery.
 */
package ch.cec.ircontrol.irdroid;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import devices.ShadowIrToyConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIrToyConnectionStandIn.class)
public class IrDroidUsbGatewayTest {

	/**
	 * Two on/off pairs, so each recorded signal holds four durations.
	 */
	private static final String CCF = "0000 006D 0000 0002 0156 00AB 0016 05E0";

	private IrDroidUsbGateway gateway;
	private IrDroidTarget tv;

	@Before
	public void setUp() {
		// The recorded signals are static and would otherwise carry over between tests.
		ShadowIrToyConnectionStandIn.reset();
		// the IrDroid (a CDC device with one bulk IN and one bulk OUT endpoint) is plugged in
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration config = new UsbConfiguration(1, "IrDroid", 0, 100);
		config.setInterfaces(new Parcelable[] { data });
		// The vendor and product ids come from the gateway's own constants, so the gateway's
		// lookup finds this device; true in addOrUpdateUsbDevice grants permission to use it.
		UsbDevice irdroid = new UsbDevice.Builder("/dev/bus/usb/001/002", IrDroidUsbGateway.vendorId, IrDroidUsbGateway.productId,
				UsbConstants.USB_CLASS_COMM, 0, 0, "Dangerous Prototypes", "USB IR Toy", "2.0", new UsbConfiguration[] { config }, "00000001",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(irdroid, true);

		gateway = new IrDroidUsbGateway();
		gateway.setId("irdroid");
		DeviceStore.getInstance().addGateway(gateway);
		// The device is already plugged in when start runs, which isActivated depends on in the
		// tests.
		gateway.start();
		gateway.startWorkerThread();
		tv = new IrDroidTarget();
		tv.setId("tv");
		tv.setGateway("irdroid");
		DeviceStore.getInstance().addControl(tv);
	}

	@After
	public void tearDown() {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		DeviceStore.getInstance().removeControl(tv);
	}

	@Test
	public void buttonSendsIrCodeAndRepeatsItWhileHeld() throws Exception {
		assertTrue(gateway.isActivated());
		// The address is the manufacturer and product names joined by a space.
		assertEquals("Dangerous Prototypes USB IR Toy", gateway.getAddress());
		IRDroidSignal power = new IRDroidSignal(tv);
		power.setId("power");
		power.setCcf(CCF);
		tv.addCommand(power);

		new IrAction("tv", "power").doExecute();
		// This wait uses a longer limit of 15 seconds.
		await("signal", () -> ShadowIrToyConnectionStandIn.getSignals().size() == 1, 15000);
		// 9 ms, 4.5 ms, 0.58 ms and 39.5 ms in ticks of 21.33 us
		assertArrayEquals(new int[] { 434, 217, 27, 1911 }, ShadowIrToyConnectionStandIn.getSignals().get(0));

		IrAction held = new IrAction("tv", "power");
		held.makeTimed();
		held.doExecute();
		// Three signals are enough to show the repeat; the 600 ms pauses then check that no more
		// signals arrive once it is released.
		await("repeats", () -> ShadowIrToyConnectionStandIn.getSignals().size() >= 3, 15000);
		held.setRepeating();
		Thread.sleep(600);
		int after = ShadowIrToyConnectionStandIn.getSignals().size();
		Thread.sleep(600);
		assertEquals(after, ShadowIrToyConnectionStandIn.getSignals().size());
	}

	@Test
	public void rc5CodeKeepsItsLongLeadOutGap() throws Exception {
		// an RC5 code at 36 kHz (device 0, command 12) in Pronto form, with a lead-out of 3269 cycles
		IRDroidSignal standby = new IRDroidSignal(tv);
		standby.setId("standby");
		// The fourth word, 000C, gives 12 pairs, hence the 24 expected values, the last of which
		// is the lead-out gap.
		standby.setCcf("0000 0073 0000 000C 0020 0020 0040 0020 0020 0020 0020 0020 0020 0020 0020 0020 0020 0020 0020 0020 0020 0040 0020 0020 0040 0020 0020 0CC5");
		tv.addCommand(standby);

		new IrAction("tv", "standby").doExecute();
		await("signal", () -> ShadowIrToyConnectionStandIn.getSignals().size() == 1, 15000);
		// 0.89 ms and 1.78 ms half bits, and the lead-out gap of 90.7 ms, in ticks of 20.69 us
		assertArrayEquals(new int[] { 42, 42, 85, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 85, 42, 42, 85, 42, 42, 4384 },
				ShadowIrToyConnectionStandIn.getSignals().get(0));
	}

	@Test
	public void discoveryListenerFindsThePluggedInIrDroid() throws Exception {
		// The listener may run on a discovery thread, hence the synchronized list.
		final List<BroadcastData> found = Collections.synchronizedList(new ArrayList<BroadcastData>());
		IRDroidDiscovery discovery = new IRDroidDiscovery();
		discovery.setListener(new Sink() {
			public void write(Object data) {
				found.add((BroadcastData) data);
			}
		});
		discovery.startOnce();
		await("irdroid", () -> !found.isEmpty(), 15000);
		discovery.stop();
		assertEquals(IrDroidUsbGateway.class, found.get(0).getServiceClass());
	}
}
