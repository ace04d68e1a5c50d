/*
 * Checks that OnEvent handlers built from XML react to matching events. setUp wires a UDP gateway
 * to a GenericDevice fake amplifier, adds the device "amp.cinema" with a "dim" command sending
 * "DIM 30", and adds the macro "Cinema" that calls it. A matching event makes the handler run the
 * macro, and the test waits until the fake receives the datagram. tearDown stops the worker thread
 * before removing the gateway and closing the fake.
 */
package ch.cec.ircontrol.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.UdpCommand;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.macro.Macro;
import devices.GenericDevice;

/**
 * A page's event handler: when the receiver reports its input as "tv", the "Cinema" macro dims
 * the amplifier.
 */
@RunWith(RobolectricTestRunner.class)
public class OnEventTest {

	private GenericDevice amp;
	private UdpGateway gateway;

	private static Node xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Before
	public void setUp() throws Exception {
		// The responder returns null for every request, so the fake only records what it receives.
		amp = new GenericDevice(request -> null);
		gateway = new UdpGateway();
		gateway.setId("udp.cinema");
		gateway.setConfiguredIp("127.0.0.1");
		// The gateway targets the fake's UDP port on loopback.
		gateway.setPort(amp.getUdpPort());
		DeviceStore.getInstance().addGateway(gateway);
		// The worker thread must run for the macro's command to be sent.
		gateway.startWorkerThread();
		UdpDevice device = new UdpDevice();
		device.setId("amp.cinema");
		device.setGateway("udp.cinema");
		// The command's <udp> text is the payload the fake should record.
		device.addCommand(new UdpCommand(device, xml("<command><id>dim</id><udp>DIM 30</udp></command>")));
		DeviceStore.getInstance().addControl(device);
		Macro cinema = new Macro("Cinema");
		// The action refers to the device and command by id, so both must already be in
		// DeviceStore when the macro runs.
		cinema.addAction(new GenericDeviceAction("amp.cinema", "dim"));
		DeviceStore.getInstance().addMacro(cinema);
	}

	@After
	public void tearDown() throws Exception {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		amp.close();
	}

	@Test
	public void matchingDevicePropertyRunsTheHandlersMacro() throws Exception {
		OnEvent handler = new OnEvent(xml("<event><sender>receiver</sender><property>input</property>"
				+ "<value>tv</value><operation>macro \"Cinema\"</operation></event>"), null);

		// another value or another sender does nothing
		assertNull(handler.matchEvent(new Event("receiver", "input", "radio"), ""));
		assertNull(handler.matchEvent(new Event("tuner", "input", "tv"), ""));
		// The pause gives a wrongly started macro time to reach the fake before the received list
		// is checked for emptiness.
		Thread.sleep(300);
		assertTrue(amp.getReceived().isEmpty());

		handler.matchEvent(new Event("receiver", "input", "tv"), "");
		// The macro runs asynchronously, so the test polls for up to 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!amp.getReceived().contains("DIM 30") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(amp.getReceived().contains("DIM 30"));
	}

	@Test
	public void booleanEventValueRunsTheHandlersMacro() throws Exception {
		OnEvent handler = new OnEvent(xml("<event><sender>receiver</sender><property>mute</property>"
				+ "<value>true</value><operation>macro \"Cinema\"</operation></event>"), null);

		// A Boolean.TRUE event value matches the text "true" in the handler's <value>.
		handler.matchEvent(new Event("receiver", "mute", Boolean.TRUE), "");
		long end = System.currentTimeMillis() + 10000;
		while (!amp.getReceived().contains("DIM 30") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(amp.getReceived().contains("DIM 30"));
	}

	@Test
	public void valueHandlerWithNotOperatorReportsOtherValues() throws Exception {
		// With op="not", the handler matches any value other than "off" and returns the event's
		// value; the event sender is "tv" although the XML gives "null" as sender.
		OnEvent handler = new OnEvent(xml("<event><sender>null</sender><property>power</property>"
				+ "<value op=\"not\">off</value><operation>setText</operation></event>"), null);
		assertEquals("on", handler.matchEvent(new Event("tv", "power", "on"), "setText"));
		assertNull(handler.matchEvent(new Event("tv", "power", "off"), "setText"));
		// An event for another property does not yield "on".
		assertFalse("on".equals(handler.matchEvent(new Event("tv", "volume", "on"), "setText")));
	}
}
