/*
 * Checks the Sony IR gateway against a device registered with IrManager. The gateway activates and
 * reports the device count, and a SonyTarget then loads that device's keys as commands. A plain
 * IrAction sends one key, while a timed one repeats until setRepeating is called. A second test
 * checks that SonyBroadcast reports the gateway's service class. tearDown removes whatever each
 * test put into the shared DeviceStore.
 */
package ch.cec.ircontrol.gateway;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sony.remotecontrol.ir.Device;
import com.sony.remotecontrol.ir.IrManager;
import com.sony.remotecontrol.ir.Key;

import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.SonyBroadcast;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.SonyTarget;

@RunWith(RobolectricTestRunner.class)
public class SonyIrGatewayTest {

	private SonyIrGateway gateway;
	private SonyTarget tv;

	@Before
	public void setUp() {
		// This is set first, before any gateway or discovery object is built in a test.
		MainActivity.setAppContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (gateway != null) {
			gateway.stopWorkerThread();
			DeviceStore.getInstance().removeGateway(gateway);
		}
		if (tv != null) {
			DeviceStore.getInstance().removeControl(tv);
		}
	}

	@Test
	public void buttonSendsKeyAndRepeatsItWhileHeld() throws Exception {
		// The device id 7 is the one the target later names as its device, given as the string
		// "7"; the two keys become the commands power and volume_up.
		final Device bravia = new Device(7, "Sony", "Bravia", Arrays.asList(new Key("POWER"), new Key("VOLUME_UP")));
		IrManager.registerDevice(bravia);

		gateway = new SonyIrGateway();
		gateway.setId("sony");
		DeviceStore.getInstance().addGateway(gateway);
		gateway.start();
		gateway.startWorkerThread();
		await("activation", () -> gateway.isActivated());
		// Exactly one device is registered, hence "1 Device(s)".
		assertEquals("1 Device(s)", gateway.getSummary());

		tv = new SonyTarget();
		tv.setId("tv");
		tv.setGateway("sony");
		tv.setDeviceName("7");
		DeviceStore.getInstance().addControl(tv);
		// Commands load asynchronously, so the await waits until the lower-cased "power" command
		// exists.
		tv.initializeDevice(gateway, "7");
		await("keys", () -> tv.getCommand("power") != null);

		new IrAction("tv", "power").doExecute();
		await("power key", () -> bravia.getSentKeys().size() == 1);
		assertEquals("POWER", bravia.getSentKeys().get(0).getType());

		IrAction held = new IrAction("tv", "volume_up");
		held.makeTimed();
		held.doExecute();
		// At least four sends show that the timed action kept repeating rather than sending once.
		await("repeats", () -> bravia.getSentKeys().size() >= 4);
		held.setRepeating();
		// The first pause lets sends already under way finish; the count must then hold still over
		// the second pause, which shows the repeat stopped.
		Thread.sleep(300);
		int after = bravia.getSentKeys().size();
		Thread.sleep(300);
		assertEquals(after, bravia.getSentKeys().size());
		assertTrue(bravia.getSentKeys().get(after - 1).getType().equals("VOLUME_UP"));
	}

	@Test
	public void discoveryListenerFindsTheSonyIrService() throws Exception {
		// The listener may run on a discovery thread, hence the synchronized list.
		final List<BroadcastData> found = Collections.synchronizedList(new ArrayList<BroadcastData>());
		SonyBroadcast discovery = new SonyBroadcast();
		discovery.setListener(new Sink() {
			public void write(Object data) {
				found.add((BroadcastData) data);
			}
		});
		discovery.startOnce();
		await("service", () -> !found.isEmpty());
		discovery.stop();
		assertEquals(SonyIrGateway.class, found.get(0).getServiceClass());
	}
}
