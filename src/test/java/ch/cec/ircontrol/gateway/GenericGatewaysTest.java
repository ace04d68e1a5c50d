/*
 * Drives TCP, UDP and HTTP gateways against one GenericDevice fake that answers requests
 * containing "VOL?" with "VOL=23". connect registers each gateway in DeviceStore, starts its
 * worker thread and records it for tearDown. Commands run through GenericDeviceAction, and replies
 * come back either as EventBus events, which the listener collects, or as direct responses. The
 * tests wait with await because the work happens on the gateways' threads.
 */
package ch.cec.ircontrol.gateway;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.UdpCommand;
import ch.cec.ircontrol.device.HttpTarget;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.net.NetworkManager;
import devices.GenericDevice;

/**
 * A generic amplifier that answers "VOL?" with its volume, reached by TCP, UDP and HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericGatewaysTest {

	private GenericDevice amp;
	/**
	 * Everything in this list is stopped and removed from DeviceStore in tearDown, including
	 * gateways that were never added there.
	 */
	private final List<BaseGateway2> gateways = new ArrayList<BaseGateway2>();
	/**
	 * Events arrive from gateway threads and are read by the test thread.
	 */
	private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	private final EventListener listener = new EventListener() {
		public void onEvent(Event event) {
			events.add(event);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Any request containing "VOL?" gets "VOL=23"; everything else gets no answer.
		amp = new GenericDevice(request -> request.contains("VOL?") ? "VOL=23" : null);
		EventBus.addListener(listener);
	}

	@After
	public void tearDown() throws Exception {
		EventBus.removeListener(listener);
		for (BaseGateway2 g : gateways) {
			g.stopWorkerThread();
			DeviceStore.getInstance().removeGateway(g);
		}
		amp.close();
	}

	private static Node xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** The gateway as the gateway editor commits it. */
	private <T extends GatewayDevice> T connect(T gateway, String id, int port) {
		gateway.setId(id);
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(port);
		DeviceStore.getInstance().addGateway(gateway);
		gateways.add(gateway);
		// The worker thread starts after registration, so the gateway is already findable by id.
		gateway.startWorkerThread();
		return gateway;
	}

	private Object eventValue(String sender, String property) {
		// Iterating a synchronized list needs its lock held, or a concurrent add could break the
		// loop. The first event with the given sender and property wins, and null means none yet.
		synchronized (events) {
			for (Event e : events) {
				if (sender.equals(e.getSender()) && property.equals(e.getProperty())) {
					return e.getValue();
				}
			}
		}
		return null;
	}

	@Test
	public void tcpStepSequenceRepliesBecomeEventValues() throws Exception {
		// The gateway targets the fake's TCP port.
		TcpGateway gateway = connect(new TcpGateway(), "tcp", amp.getTcpPort());
		// as DeviceStore.initializeGateway does when the app starts: the device answers the ping
		gateway.start();
		await("connected", () -> gateway.isConnected());
		TcpDevice device = new TcpDevice();
		device.setId("amp.tcp");
		device.setGateway("tcp");
		device.addCommand(new TcpCommand(device, xml("<command><id>volume</id>"
				+ "<tcpnetcommand><op>OPEN_SOCKET</op></tcpnetcommand>"
				+ "<tcpnetcommand><op>SEND_DATA</op><sequence>VOL?\\r</sequence></tcpnetcommand>"
				+ "<tcpnetcommand><op>READ_LINE</op><response><id>vol</id><expression>VOL=(\\d+)</expression>"
				+ "<parameter>volume</parameter><value>#value</value></response></tcpnetcommand>"
				+ "<tcpnetcommand><op>CLOSE_SOCKET</op></tcpnetcommand></command>")));
		DeviceStore.getInstance().addControl(device);

		new GenericDeviceAction("amp.tcp", "volume").doExecute();
		// The response yields both a "volume" event and one suffixed with its id, "volume#vol",
		// both carrying the captured group "23".
		await("volume events", () -> eventValue("amp.tcp", "volume") != null && eventValue("amp.tcp", "volume#vol") != null);
		assertEquals("23", eventValue("amp.tcp", "volume"));
		assertEquals("23", eventValue("amp.tcp", "volume#vol"));
		assertTrue(amp.getReceived().contains("VOL?"));
	}

	@Test
	public void aGatewayConfiguredByItsMacIsReachedAtTheAddressTheScanFound() throws Exception {
		// an ARP entry found by the network scan
		NetworkManager.getInstance().putMac("02:00:00:12:34:56", "127.0.0.1");
		// No IP is set; the address is resolved from the MAC mapping put above.
		TcpGateway byMac = new TcpGateway();
		byMac.setId("tcp.mac");
		byMac.setConfiguredMac("02:00:00:12:34:56");
		byMac.setPort(amp.getTcpPort());
		// Listed only for tearDown's cleanup; this gateway is never added to DeviceStore.
		gateways.add(byMac);
		assertEquals("127.0.0.1", byMac.getIp());
		byMac.start();
		await("connected", () -> byMac.isConnected());

		TcpGateway byIp = new TcpGateway();
		byIp.setConfiguredIp("127.0.0.1");
		// Gateways count as the same because the MAC resolves to the address the other one was
		// given.
		assertTrue(byMac.sameGateway(byIp));
		// two gateways whose macs the scan did not find are told apart by their addresses
		TcpGateway other = new TcpGateway();
		other.setConfiguredIp("127.0.0.2");
		byIp.setConfiguredIp("127.0.0.3");
		// Both addresses are set directly here and differ, so sameGateway is false.
		assertFalse(other.sameGateway(byIp));
	}

	@Test
	public void udpCommandReachesTheDeviceAndItsReplyIsRead() throws Exception {
		// The gateway targets the fake's UDP port.
		UdpGateway gateway = connect(new UdpGateway(), "udp", amp.getUdpPort());
		UdpDevice device = new UdpDevice();
		device.setId("amp.udp");
		device.setGateway("udp");
		UdpCommand volume = new UdpCommand(device, xml("<command><id>volume</id><udp>VOL?</udp></command>"));
		device.addCommand(volume);
		DeviceStore.getInstance().addControl(device);

		new GenericDeviceAction("amp.udp", "volume").doExecute();
		await("datagram", () -> amp.getReceived().contains("VOL?"));
		// the answer came back in time, so the gateway counts as connected
		await("connected", () -> gateway.isConnected());
		// The reply to the request comes back directly as the method's result.
		assertEquals("VOL=23", gateway.sendTextWithResponse("VOL?"));
	}

	@Test
	public void httpCommandRepliesBecomeEventValues() throws Exception {
		// The gateway gets no address or port; the command's URL carries host and port.
		HttpGateway gateway = new HttpGateway();
		gateway.setId("http");
		DeviceStore.getInstance().addGateway(gateway);
		gateways.add(gateway);
		gateway.startWorkerThread();
		HttpTarget device = new HttpTarget();
		device.setId("amp.http");
		device.setGateway("http");
		device.addCommand(new HttpCommand(device, xml("<command><id>volume</id><protocol>http</protocol>"
				+ "<url>127.0.0.1:" + amp.getHttpPort() + "/cmd?q=VOL?</url><method>GET</method>"
				+ "<response><expression>VOL=(\\d+)</expression><parameter>volume</parameter><value>#value</value></response>"
				+ "<response><expression>VOL=0</expression><parameter>muted</parameter><value>yes</value></response>"
				+ "</command>")));
		DeviceStore.getInstance().addControl(device);

		new GenericDeviceAction("amp.http", "volume").doExecute();
		await("volume event", () -> eventValue("amp.http", "volume") != null);
		assertEquals("23", eventValue("amp.http", "volume"));
		// The second response's pattern "VOL=0" does not match "VOL=23", so no "muted" event is
		// posted.
		assertEquals(null, eventValue("amp.http", "muted"));
		// The fake records the raw HTTP request, whose first line begins with the method and path.
		assertTrue(amp.getReceived().get(0).startsWith("GET /cmd?q=VOL?"));
	}
}
