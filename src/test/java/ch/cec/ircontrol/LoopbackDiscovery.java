package ch.cec.ircontrol;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.rules.ExternalResource;

import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.MulticastDnsService;

/**
 * Keeps the app's discovery (mDNS queries, the UPnP search, broadcasts) on a loopback socket for a
 * test (test support).
 */
public class LoopbackDiscovery extends ExternalResource {
	private DatagramSocket discoverySink;

	@Override
	protected void before() throws Exception {
		discoverySink = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		MulticastDnsService.setGroupAddress("127.0.0.1");
		MulticastDnsService.setPorts(discoverySink.getLocalPort(), 0);
		UpnpGateway.setSearchAddress("127.0.0.1", discoverySink.getLocalPort());
		Broadcaster.setBroadcastAddress("127.0.0.1");
	}

	@Override
	protected void after() {
		discoverySink.close();
	}
}
