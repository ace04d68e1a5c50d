package ch.cec.ircontrol.broadlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.device.DynamicProperty;
import devices.BroadlinkDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadlinkGatewayTest {

	private static final String CCF = "0000 006D 0000 0002 0156 00AB 0016 05E0";

	private BroadlinkDevice device;
	private BroadlinkGateway gateway;

	@Before
	public void setUp() throws Exception {
		device = new BroadlinkDevice();
		TimeSync.setDevicePort(device.getPort());
		// the gateway as the gateway editor commits it
		gateway = new BroadlinkGateway();
		gateway.setId("rm");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(device.getPort());
		DeviceStore.getInstance().addGateway(gateway);
		gateway.startWorkerThread();
	}

	@After
	public void tearDown() {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		device.close();
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void buttonSendsIrCodeAndRepeatsItWhileHeld() throws Exception {
		BroadlinkIrTarget tv = new BroadlinkIrTarget();
		tv.setId("tv");
		tv.setGateway("rm");
		SendIrPacket power = new SendIrPacket(tv);
		power.setId("power");
		power.setCcf(CCF);
		tv.addCommand(power);
		DeviceStore.getInstance().addControl(tv);

		new IrAction("tv", "power").doExecute();
		await("send", () -> device.getSentCodes().size() == 1);
		// authorised first, so the code went out under the key the device handed out
		assertTrue(gateway.isReady());
		byte[] expected = IrTimingEncoder.toPayload(CCF);
		byte[] sent = device.getSentCodes().get(0);
		assertArrayEquals(expected, Arrays.copyOf(sent, expected.length));

		IrAction held = new IrAction("tv", "power");
		held.makeTimed();
		held.doExecute();
		await("repeats", () -> device.getSentCodes().size() >= 4);
		held.setRepeating();
		Thread.sleep(500);
		int after = device.getSentCodes().size();
		Thread.sleep(500);
		assertEquals(after, device.getSentCodes().size());
	}

	@Test
	public void temperatureIsRead() throws Exception {
		device.setTemperature(23.4f);
		gateway.start();
		assertTrue(gateway.isReady());
		assertEquals("23.4", gateway.handle(new DynamicProperty(DynamicProperty.Source.Gateway, "rm", "temperature")));
		assertEquals(23.4f, gateway.getLevel(), 0.001f);
	}
}
