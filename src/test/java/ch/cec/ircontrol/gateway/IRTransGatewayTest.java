package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.DatagramSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.signal.IrTransSignal;
import devices.IrTransDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IRTransGatewayTest {

	private static final String CCF = "0000 006D 0000 0002 0156 00AB 0016 05E0";

	private IrTransDevice device;
	private IRTransGateway gateway;
	private IrTarget tv;

	@Before
	public void setUp() throws Exception {
		DatagramSocket free = new DatagramSocket(0);
		int listenPort = free.getLocalPort();
		free.close();
		device = new IrTransDevice(listenPort, "WIFI0001");
		// the gateway as the gateway editor commits it; the app listens on its own port for the
		// device's binary answers
		gateway = new IRTransGateway();
		gateway.setId("irtrans");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(device.getPort());
		gateway.setListenPort(listenPort);
		DeviceStore.getInstance().addGateway(gateway);
		gateway.startWorkerThread();
		tv = new IrTarget();
		tv.setId("tv");
		tv.setGateway("irtrans");
		DeviceStore.getInstance().addControl(tv);
	}

	@After
	public void tearDown() {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		DeviceStore.getInstance().removeControl(tv);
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

	private int sends() {
		int n = 0;
		for (String r : device.getReceived()) {
			if (r.equals("sndccf " + CCF)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void buttonSendsIrCodeAndRepeatsItWhileHeld() throws Exception {
		IrCommand power = new IrCommand(tv);
		power.setId("power");
		power.setCcf(CCF);
		tv.addCommand(power);

		new IrAction("tv", "power").doExecute();
		await("sndccf", () -> sends() == 1);

		IrAction held = new IrAction("tv", "power");
		held.makeTimed();
		held.doExecute();
		await("repeats", () -> sends() >= 4);
		held.setRepeating();
		Thread.sleep(400);
		int after = sends();
		Thread.sleep(400);
		assertEquals(after, sends());
	}

	@Test
	public void learnedCodeIsSavedAsCommandAndAnalysed() throws Exception {
		int[] nec = new int[] { 9000, 4500, 560, 560, 560, 1690, 560, 560, 560, 40000 };
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<byte[]> learning = pool.submit(() -> gateway.learnIRCode());
			await("learner", () -> device.getReceived().contains("binary:7"));
			device.pointRemoteAtLearner(nec);
			byte[] learned = learning.get(10, TimeUnit.SECONDS);
			assertEquals((byte) 0xF2, learned[0]);

			IrCommand command = new IrCommand(tv);
			command.setId("learned");
			command.setIrSequence(learned);
			tv.addCommand(command);
			assertArrayEquals(learned, ((IrCommand) tv.getCommand("learned")).getIrSequence());

			// the learned code reads back as the timings the remote sent (in steps of 8 us)
			int[] timings = new IrTransSignal("tv", "learned", learned).getTimings();
			assertEquals(nec.length, timings.length);
			for (int i = 0; i < nec.length; i++) {
				assertEquals(nec[i] / 8 * 8, timings[i]);
			}
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	public void startReadsTheDeviceName() throws Exception {
		gateway.start();
		await("device info", () -> gateway.getAddress() != null);
		assertEquals("IRTrans WiFi WIFI0001", gateway.getAddress());
		assertTrue(device.getReceived().contains("binary:8"));
	}
}
