/*
 * Checks the Intertechno path end to end against a simulated local device. Actions looked up by
 * target id reach the gateway's worker, which sends the socket's codes to the device. A device
 * file is parsed past a target that has no model type. Discovery probes reach the device, and its
 * answer comes back. setUp points the broadcast address and the gateway's second port at the
 * device, and tearDown takes out of the shared DeviceStore singleton whatever a test put in, so
 * later tests start without it.
 */
package ch.cec.ircontrol.gateway;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.IntertechnoBroadcast;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.ItPowerTarget;
import ch.cec.ircontrol.ircommand.CodeCommand;
import ch.cec.ircontrol.net.Broadcaster;
import devices.IntertechnoDevice;

@RunWith(RobolectricTestRunner.class)
public class IntertechnoGatewayTest {

	private IntertechnoDevice device;
	private IntertechnoGateway gateway;
	private ItPowerTarget socket;

	@Before
	public void setUp() throws Exception {
		device = new IntertechnoDevice();
		// discovery probes go to the loopback gateway, not to the network's broadcast address
		Broadcaster.setBroadcastAddress("127.0.0.1");
		// The static second port is where discovery sends its probe; setting it to the device's
		// port makes the discovery test below reach this device.
		IntertechnoGateway.setPort2(device.getPort());
	}

	@After
	public void tearDown() {
		// Only buttonSwitchesSocket creates a gateway and a socket, so both are null-checked; the
		// store is shared by every test in the run.
		if (gateway != null) {
			gateway.stopWorkerThread();
			DeviceStore.getInstance().removeGateway(gateway);
		}
		if (socket != null) {
			DeviceStore.getInstance().removeControl(socket);
		}
		device.close();
	}

	@Test
	public void buttonSwitchesSocket() throws Exception {
		// the gateway as the gateway editor commits it
		gateway = new IntertechnoGateway();
		gateway.setId("itgw");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(device.getPort());
		DeviceStore.getInstance().addGateway(gateway);
		// The worker thread does the sending, so it must be running before the actions below
		// execute.
		gateway.startWorkerThread();

		socket = new ItPowerTarget();
		socket.setId("lamp");
		socket.setGateway("itgw");
		CodeCommand model = new CodeCommand();
		model.setCodeA("B");
		model.setCodeB("3");
		socket.setModel(model);
		DeviceStore.getInstance().addControl(socket);

		new GenericDeviceAction("lamp", "on").doExecute();
		// Sending happens on the worker thread, so the test waits until the device has counted
		// each code rather than checking right after doExecute.
		await("on code", () -> device.getReceived().size() == 1);
		new GenericDeviceAction("lamp", "off").doExecute();
		await("off code", () -> device.getReceived().size() == 2);

		String on = device.getReceived().get(0);
		String off = device.getReceived().get(1);
		// Each sent string must equal what the socket's model builds for the same command name,
		// here with codes B and 3.
		assertEquals(model.buildCommand("on"), on);
		assertEquals(model.buildCommand("off"), off);
		assertTrue(on, on.startsWith("0,0,6,11125,89,26,0,"));
		// the codes differ only in the on/off tail
		assertEquals(on.length(), off.length());
		assertTrue(gateway.isConnected());
	}

	@Test
	public void aTargetWithoutAModelTypeLeavesTheNextTargetOfItsFileLoaded() throws Exception {
		AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Device type=\"Intertechno\"><id>heater</id><gateway>itgw</gateway>"
				+ "<model><codeA>A</codeA><codeB>1</codeB></model></Device>\n"
				+ "<Device type=\"Intertechno\"><id>lamp</id><gateway>itgw</gateway>"
				+ "<model type=\"CMR-1000\"><codeA>B</codeA><codeB>3</codeB></model></Device>\n</Items>\n");
		// The first Device's model has no type attribute; the build must still go on to register
		// the second one, lamp, which the lookup below checks.
		new PageBuilder("device/Devices.xml").build(null, null);
		socket = DeviceStore.getInstance().getControl("lamp", ItPowerTarget.class);
		assertNotNull("the target after the one without a model type was not loaded", socket);
	}

	@Test
	public void discoveryListenerReceivesTheGatewayAnswer() throws Exception {
		final List<BroadcastData> found = Collections.synchronizedList(new ArrayList<BroadcastData>());
		IntertechnoBroadcast discovery = new IntertechnoBroadcast();
		discovery.setListener(new Sink() {
			public void write(Object data) {
				found.add((BroadcastData) data);
			}
		});
		discovery.startOnce();
		await("answer", () -> !found.isEmpty());
		discovery.stop();
		// The answer is reported with the loopback address the probe went to, and the device must
		// have logged the probe text it received.
		assertEquals("127.0.0.1", found.get(0).getIp());
		assertTrue(device.getReceived().contains("What's Up?"));
		GatewayDevice created = (GatewayDevice) discovery.createDevice(found.get(0));
		// createDevice turns the found answer into a gateway whose port is the one the device
		// listens on.
		assertEquals(device.getPort(), created.getPort());
	}
}
