package ch.cec.ircontrol.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.net.Broadcaster;
import devices.IrTransDevice;

@RunWith(RobolectricTestRunner.class)
public class IRTransDiscoveryTest {

	private IrTransDevice device;

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void discoveryListenerReceivesTheDeviceAnswer() throws Exception {
		device = new IrTransDevice(0, "WIFI0001");
		// the probe goes to the loopback device; as the device holds the port here, the app
		// cannot listen on it and asks for the status instead
		Broadcaster.setBroadcastAddress("127.0.0.1");
		// The default port is static, and both the probe and the gateway built at 309 take it from
		// here.
		IRTransGateway.setDefaultPort(device.getPort());
		// Synchronized because the listener adds from the discovery thread while the test thread
		// polls the list.
		final List<BroadcastData> found = Collections.synchronizedList(new ArrayList<BroadcastData>());
		IRTransBroadcastService discovery = new IRTransBroadcastService();
		discovery.setListener(new Sink() {
			public void write(Object data) {
				found.add((BroadcastData) data);
			}
		});
		discovery.startOnce();
		// Polls for up to 10 s; discovery is stopped before any assert, whether or not an answer
		// came.
		long end = System.currentTimeMillis() + 10000;
		while (found.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		discovery.stop();

		assertTrue(device.getReceived().contains("Status"));
		assertEquals("127.0.0.1", found.get(0).getIp());
		assertEquals(IRTransGateway.class, found.get(0).getServiceClass());
		// createDevice has no port in the answer to go on beyond the default set above, so equal
		// ports show that the default was used.
		assertEquals(device.getPort(), ((IRTransGateway) discovery.createDevice(found.get(0))).getPort());
	}
}
