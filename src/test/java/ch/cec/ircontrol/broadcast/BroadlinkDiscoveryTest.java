/*
 * Checks Broadlink discovery against a local BroadlinkDevice. A single run of HttpBroadcastService
 * must hand its listener a BroadcastData with the loopback address, the RM mini model label and
 * BroadlinkGateway as the service class. A gateway made from such data must use the device's port.
 * Each test creates the device itself, and tearDown closes it.
 */
package ch.cec.ircontrol.broadcast;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.TimeSync;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.net.Broadcaster;
import devices.BroadlinkDevice;

@RunWith(RobolectricTestRunner.class)
public class BroadlinkDiscoveryTest {

	private BroadlinkDevice device;

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void discoveryListenerReceivesTheDeviceAnswer() throws Exception {
		device = new BroadlinkDevice();
		// the time sync that finds the devices goes to the loopback device, not to the network
		Broadcaster.setBroadcastAddress("127.0.0.1");
		// Points TimeSync at the port the local device listens on.
		TimeSync.setDevicePort(device.getPort());
		// Synchronized because the listener's writes and the polling loop's reads may run on
		// different threads.
		final List<BroadcastData> found = Collections.synchronizedList(new ArrayList<BroadcastData>());
		HttpBroadcastService discovery = new HttpBroadcastService();
		discovery.setListener(new Sink() {
			public void write(Object data) {
				found.add((BroadcastData) data);
			}
		});
		discovery.startOnce();
		// Polls every 50 ms for up to 10000 ms; if nothing arrives, found.get(0) below fails with
		// IndexOutOfBoundsException.
		long end = System.currentTimeMillis() + 10000;
		while (found.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		discovery.stop();

		BroadcastData answer = found.get(0);
		assertEquals("127.0.0.1", answer.getIp());
		assertEquals(BroadlinkGateway.DeviceModel.RMMINI.getLabel(), answer.getModel());
		assertEquals(BroadlinkGateway.class, answer.getServiceClass());
	}

	@Test
	public void gatewayMadeFromTheAnswerUsesTheDevicePort() throws Exception {
		device = new BroadlinkDevice();
		TimeSync.setDevicePort(device.getPort());
		BroadcastData answer = new BroadcastData("127.0.0.1", "34:ea:34:12:34:56", BroadlinkGateway.DeviceModel.RMMINI.getLabel(), null);
		// The gateway's port must come from the value set on TimeSync, not from the answer, which
		// carries only IP, MAC and model.
		assertEquals(device.getPort(), new HttpBroadcastService().createDevice(answer).getPort());
	}
}
