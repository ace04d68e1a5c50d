/*
 * Checks the Wi-Fi export transfer end to end: a WifiTransferServer receives files while
 * WifiDirectManager locates the receiving peer, and a second WifiTransferServer sends a zipped
 * export to it. The peer comes either from a hand-built mDNS answer or from discovery against the
 * ShadowWifiP2pStandIn shadow. The tests share the server field and the WifiDirectManager
 * instance, and tearDown stops both after each test. Sending runs on its own thread while the test
 * thread drains the main looper, because the receiving side finishes its work there before it
 * confirms the transfer.
 */
package ch.cec.ircontrol.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.net.DnsResponse;
import devices.ShadowWifiP2pStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

	/**
	 * Set by startReceiver and stopped in tearDown; it stays null in tests that never start a
	 * receiver, which is why tearDown checks it.
	 */
	private WifiTransferServer server;

	@After
	public void tearDown() {
		if (server != null) server.stop();
		// Every test reaches the manager through getInstance, so it is stopped here to keep one
		// test's connection and listeners out of the next.
		WifiDirectManager.getInstance().stop();
	}

	/** The mDNS answer of the receiving system: its address and the SRV record with the server port. */
	private static DnsResponse answer(String name, String ip, int port) {
		DnsResponse r = new DnsResponse();
		r.setInstanceName(name);
		r.setHostAddress(ip);
		byte[] target = "tablet".getBytes(StandardCharsets.US_ASCII);
		// Standard DNS SRV record data: two bytes each of priority and weight (left 0), two bytes
		// of port, then the target name as length-prefixed labels. For "tablet" that is 6 + 1 + 6
		// + 1 = 14 bytes, and the last byte stays 0 as the terminating root label.
		byte[] srv = new byte[6 + 1 + target.length + 1];
		// The port is written big-endian, high byte first; 45054 gives 175 at index 4 and 254 at
		// index 5.
		srv[4] = (byte) (port >> 8);
		srv[5] = (byte) port;
		srv[6] = (byte) target.length;
		System.arraycopy(target, 0, srv, 7, target.length);
		r.parseServiceRecord(srv);
		return r;
	}

	/** The receiving end: the transfer server of the import tab; returns the files it receives. */
	private List<File> startReceiver() {
		// Filled by the server's listener and read by the test after sending, so it is a
		// synchronized list.
		final List<File> received = Collections.synchronizedList(new ArrayList<File>());
		server = new WifiTransferServer(new WifiTransferServer.TransferListener() {
			public void onTransferStarted() {
			}

			public void onFileReceived(File file) {
				received.add(file);
			}
		});
		server.startServer();
		return received;
	}

	private static File export(String macro) throws Exception {
		File export = File.createTempFile("export", ".zip");
		try (OutputStream out = new FileOutputStream(export)) {
			ArchiveManager.getInstance().writeExport(out, new TransferItem[] {new MacroItem(null, new Macro(macro))}, "to tablet");
		}
		// Reset between writing and receiving, so the findItem check in the first test depends on
		// what the receiver loads.
		ArchiveManager.getInstance().reset();
		return export;
	}

	@Test
	public void exportIsSentToTheSystemFoundOnTheNetworkAndReceivedThere() throws Exception {
		final List<File> received = startReceiver();
		// The receiving server listens on a port of 45054 or above.
		assertTrue(server.getPort() >= 45054);

		// sending end: the peer comes from the mDNS answer and is connected directly
		final List<WifiDirectManager.WifiState> states = Collections.synchronizedList(new ArrayList<WifiDirectManager.WifiState>());
		WifiDirectManager manager = WifiDirectManager.getInstance();
		manager.addListener(new WifiDirectManager.WifiStateListener() {
			public void onWifiStateChanged(WifiDirectManager.WifiState state, Object value) {
				states.add(state);
			}
		});
		// The answer points at loopback and at the receiver's actual port, so the peer leads to
		// the server started above.
		WifiDirectManager.WifiPeer peer = new WifiDirectManager.WifiPeer(answer("Living Room", "127.0.0.1", server.getPort()));
		assertEquals("Living Room", peer.getName());
		manager.connectToPeer(peer);
		// No looper idling happens before this check, so connecting to a peer built from an mDNS
		// answer reports STATE_CONNECTED at once.
		assertEquals(WifiDirectManager.WifiState.STATE_CONNECTED, states.get(0));

		File export = export("Evening");
		assertEquals(Boolean.TRUE, send(export, manager.getIpAddress(), manager.getServicePort()));
		assertEquals(1, received.size());
		// The received file must match the sent export byte for byte, not just in size.
		assertArrayEquals(Files.readAllBytes(export.toPath()), Files.readAllBytes(received.get(0).toPath()));
		assertNotNull(ArchiveManager.getInstance().findItem("Evening", MacroItem.class));
	}

	/** Sends the export to the connected peer, as the export tab does, while the receiving side loads it on the UI thread. */
	private static Boolean send(final File export, final String ip, final int port) throws Exception {
		// Stays null until sendFile returns, and the loop below uses that as its signal that
		// sending is done.
		final AtomicReference<Boolean> sent = new AtomicReference<Boolean>();
		Thread sender = new Thread(new Runnable() {
			public void run() {
				// A WifiTransferServer with a null listener is used here only for its sendFile
				// method; it is never started.
				sent.set(new WifiTransferServer(null).sendFile(export, ip, port));
			}
		});
		sender.start();
		// the receiving side loads the archive on the UI thread before it confirms
		long end = System.currentTimeMillis() + 20000;
		// Gives up after 20 seconds. A transfer that has not finished by then leaves the result
		// null, and the caller's assertEquals(Boolean.TRUE, ...) fails.
		while (sent.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Bounded so a hung sender cannot block the test; the result is read whether or not the
		// thread has ended.
		sender.join(1000);
		return sent.get();
	}

	@Test
	@Config(shadows = ShadowWifiP2pStandIn.class)
	public void wifiDirectPeerOfferingTheTransferIsFoundConnectedAndReceivesTheExport() throws Exception {
		final List<File> received = startReceiver();
		// Clears the shadow's peer list so that only the two peers put in range below take part in
		// this test.
		ShadowWifiP2pStandIn.clear();
		ShadowWifiP2pStandIn.putInRange(new ShadowWifiP2pStandIn.Peer("Tablet", "02:00:00:00:00:01", InetAddress.getLoopbackAddress(), "IRControl", "_ircontrol._tcp",
				Collections.singletonMap("port", String.valueOf(server.getPort()))));
		// A second peer that offers a different service type and no port, so it must not be
		// reported as a transfer target.
		ShadowWifiP2pStandIn.putInRange(new ShadowWifiP2pStandIn.Peer("Printer", "02:00:00:00:00:02", InetAddress.getLoopbackAddress(), "HP", "_ipp._tcp",
				Collections.<String, String>emptyMap()));
		final List<WifiDirectManager.WifiPeer> found = new ArrayList<WifiDirectManager.WifiPeer>();
		WifiDirectManager manager = WifiDirectManager.getInstance();
		manager.addListener(new WifiDirectManager.WifiStateListener() {
			public void onWifiStateChanged(WifiDirectManager.WifiState state, Object value) {
				if (state == WifiDirectManager.WifiState.STATE_SERVICE_AVAILABLE) found.add((WifiDirectManager.WifiPeer) value);
			}
		});
		// as the data transfer screen sets it up, then the reload of the peer list
		manager.register();
		manager.registerDnsSdListeners();
		manager.registerServiceRequest();
		manager.discoverServices();

		// Only the peer offering "_ircontrol._tcp" is reported, with the port taken from its
		// "port" TXT entry.
		assertEquals(1, found.size());
		assertEquals("Tablet", found.get(0).getName());
		assertEquals("02:00:00:00:00:01", found.get(0).getAddress());
		assertEquals(server.getPort(), found.get(0).getPort());

		// the peer picked and Ok pressed: the radio forms the group with the peer as its owner
		manager.connectToPeer(found.get(0));
		// Drains the main looper so the connection callbacks run before the address is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("127.0.0.1", manager.getIpAddress());
		// The manager's address and service port, filled in by the connection, are what the sender
		// uses.
		assertEquals(Boolean.TRUE, send(export("Evening"), manager.getIpAddress(), manager.getServicePort()));
		assertEquals(1, received.size());
	}

	@Test
	public void sendingToAClosedPortFails() throws Exception {
		File export = File.createTempFile("export", ".zip");
		// Port 0 with a backlog of 1 on loopback lets the system pick a free port.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int closedPort = s.getLocalPort();
		// Closing the socket leaves the port with nothing listening.
		s.close();
		// A refused connection makes sendFile return false rather than throw; the export file
		// stays empty because no data is needed to reach the connect step.
		assertEquals(false, new WifiTransferServer(null).sendFile(export, "127.0.0.1", closedPort));
	}
}
