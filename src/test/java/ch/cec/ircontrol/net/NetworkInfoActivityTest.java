/*
 * Checks that NetworkInfoActivity lists the devices found on the network under separate section
 * headings. The test starts a UpnpGateway that searches on loopback against a local
 * UpnpMediaServer and registers it in the shared DeviceStore. It then seeds one ARP entry in
 * NetworkManager, opens the activity and polls its visible text until the last heading appears.
 * After that it checks every section.
 */
package ch.cec.ircontrol.net;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.upnp.UpnpGateway;
import devices.UpnpMediaServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NetworkInfoActivityTest {

	private UpnpGateway upnp;
	private UpnpMediaServer server;

	/**
	 * DeviceStore is a shared singleton, so the gateway is removed here even when the test fails;
	 * otherwise later tests in the same run would still see it.
	 */
	@After
	public void tearDown() {
		DeviceStore.getInstance().removeGateway(upnp);
		server.close();
	}

	/**
	 * Joins every text under the window's decor view with newlines, so one contains check can
	 * match text that spans rows.
	 */
	private static String all(Activity activity) {
		List<String> texts = AppRun.texts(activity.getWindow().getDecorView());
		return String.join("\n", texts);
	}

	@Test
	public void devicesFoundOnTheNetworkAreListedBySection() throws Exception {
		// discovery stays on loopback: the mDNS group and the UPnP search go to the stand-ins
		MulticastDnsService.setGroupAddress("127.0.0.1");
		server = new UpnpMediaServer();
		upnp = new UpnpGateway();
		upnp.setConfiguredIp("127.0.0.1");
		upnp.setPort(server.getSsdpPort());
		upnp.start();
		DeviceStore.getInstance().addGateway(upnp);
		// Waits until the search has found the server and read its description, so the UPnP
		// section has a named device to list when the activity opens.
		AppRun.waitFor(() -> upnp.findDeviceByUrl(server.getLocation()) != null
				&& upnp.findDeviceByUrl(server.getLocation()).getDescriptionField("friendlyName") != null, 10000);
		// an ARP entry found by the network scan
		NetworkManager.getInstance().putMac("02:00:00:aa:bb:cc", "127.0.0.1");

		final Activity activity = Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();
		try {
			// The last heading is taken as the sign that the sections are built. On a timeout, the
			// rethrown error carries the whole screen text.
			AppRun.waitFor(() -> all(activity).contains("Logitech Harmony Hubs"), 10000);
		} catch (AssertionError e) {
			throw new AssertionError(all(activity), e);
		}

		String text = all(activity);
		assertTrue(text, text.contains("Network Info"));
		assertTrue(text, text.contains("Network Devices"));
		// A Network Devices row is the IP and the MAC joined by a tab, which matches the entry
		// seeded above.
		assertTrue(text, text.contains("127.0.0.1\t02:00:00:aa:bb:cc"));
		assertTrue(text, text.contains("UPnP Devices"));
		assertTrue(text, text.contains("Test Media Server"));
		assertTrue(text, text.contains("MulticastDNS Devices"));
		assertTrue(text, text.contains("Bluesound Devices"));
	}
}
