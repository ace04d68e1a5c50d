/*
 * Drives the path from a launched MainActivity to NetworkInfoActivity. A background network scan
 * runs first, then the admin entry in the drawer menu is clicked, and the recorded intent is
 * rebuilt as a Robolectric activity. setUp points multicast DNS, the UPnP search and broadcasts at
 * loopback servers that answer for one mDNS service, one BluesoundPlayer and one HarmonyHub. It
 * also writes the page and gateway files the app reads on start, and commits the preferences
 * before launch. The test then redraws and polls the screen text until the hub's functions, which
 * arrive last, are shown, and checks each section.
 */
package ch.cec.ircontrol.net;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.setup.SetupMenu;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import devices.BluesoundPlayer;
import devices.HarmonyHub;
import devices.MdnsResponder;
import devices.UpnpMediaServer;

/**
 * Network Info, opened from the admin drawer menu after the network scan: the UPnP server, the
 * mDNS answers, the connected Bluesound player and the Harmony hub, all loopback stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NetworkInfoFromMenuTest {

	/**
	 * Local servers that the discovery and the saved gateways reach over loopback; each one is
	 * closed in tearDown.
	 */
	private UpnpMediaServer upnp;
	private MdnsResponder mdns;
	private BluesoundPlayer player;
	private HarmonyHub hub;
	/**
	 * Set only once the menu click has produced an intent, so it stays null if the test fails
	 * earlier.
	 */
	private ActivityController<NetworkInfoActivity> controller;

	@Before
	public void setUp() throws Exception {
		upnp = new UpnpMediaServer();
		mdns = new MdnsResponder();
		mdns.addService("Living Room TV", "_hap._tcp.local", 8080, Collections.singletonMap("md", "TV1"));
		player = new BluesoundPlayer("Kitchen", "90:56:82:00:00:01");
		hub = new HarmonyHub();
		// discovery goes to the stand-ins only
		MulticastDnsService.setGroupAddress("127.0.0.1");
		MulticastDnsService.setPorts(mdns.getPort(), 0);
		// The UPnP search goes to the media server's SSDP port on loopback rather than to the
		// multicast group.
		UpnpGateway.setSearchAddress("127.0.0.1", upnp.getSsdpPort());
		Broadcaster.setBroadcastAddress("127.0.0.1");

		// An empty IRControl.xml, a single Main page at 1280 by 800 and an empty Main.xml give the
		// app a page to open at start.
		AppRun.writeFile("IRControl.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
				+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n</Items>\n");
		AppRun.writeFile("Main.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		// the gateways as the gateway setup saves them
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Gateway type=\"BluesoundSystem\"><id>bluesound</id><device>kitchen</device></Gateway>\n"
				+ "<Gateway type=\"BluesoundDevice\"><id>kitchen</id><name>Kitchen</name><ip>127.0.0.1</ip>"
				+ "<mac>90:56:82:00:00:01</mac><port>" + player.getPort() + "</port></Gateway>\n"
				+ "<Gateway type=\"Harmony\"><id>harmony</id><ip>127.0.0.1</ip><port>" + hub.getPort() + "</port></Gateway>\n"
				+ "</Items>\n");
		// Committed synchronously before any activity starts. The current version is stored parsed
		// as a float, and the first privacy flag is set to true.
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putFloat("Version", Float.parseFloat(IRControlApplication.getVersion()))
				.putBoolean("privacyPolicyAccepted[0]", true).commit();
	}

	@After
	public void tearDown() throws Exception {
		// The activity is paused, stopped and destroyed in that order, and only if the test got
		// far enough to build it.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		MainActivity.shutDown();
		upnp.close();
		mdns.close();
		player.close();
		hub.close();
	}

	/**
	 * Depth-first search for the first ImageView that has a touch listener, returning null when
	 * there is none. The test sends a touch release to it before it looks for the menu item.
	 */
	private static View touchable(View view) {
		if (view instanceof ImageView && shadowOf(view).getOnTouchListener() != null) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = touchable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Draws a frame before the texts are read, so views changed from background threads show their
	 * current content.
	 */
	private static String shown(NetworkInfoActivity activity) {
		AppRun.drawFrame(activity);
		return String.join("\n", AppRun.texts(activity.getWindow().getDecorView()));
	}

	@Test
	public void listsTheDevicesFoundOnTheNetworkBySection() {
		MainActivity main = AppRun.start();
		// the scan the app runs when the Wi-Fi connects (System Info's reload runs it too)
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				NetworkManager.getInstance().updateConnectionState();
			}
		}, "Scan Network");
		AppRun.waitFor(() -> MulticastDnsService.getInstance().getResponses().length > 0
				&& upnpServerFound(), 10000);

		// the admin menu, unlocked (as the frog in About does), holds Network Info
		SetupMenu.unlockSetup();
		main.findViewById(R.id.setupbutton).performClick();
		// The drawer opens with an animation, so a frame is drawn on each poll until the end-edge
		// drawer reports open.
		AppRun.waitFor(() -> {
			AppRun.drawFrame(main);
			return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END);
		}, 3000);
		View menu = main.findViewById(R.id.setuplayout);
		// A lone ACTION_UP at (10, 10) with down and event times of 0; no ACTION_DOWN is sent
		// before it.
		touchable(menu).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		View item = AppRun.findByText(menu, "Network Info");
		assertNotNull(item);
		item.performClick();
		// Robolectric only records the intent the click produced, so the activity is built from it
		// here with setup and visible.
		Intent started = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(NetworkInfoActivity.class, started).setup().visible();
		NetworkInfoActivity info = controller.get();

		// the sections are built in the background; the Harmony hub's functions come last
		AppRun.waitFor(() -> shown(info).contains("\tPowerOn\t"), 10000);
		String text = shown(info);
		assertTrue(text, text.contains("Network Info"));
		assertTrue(text, text.contains("Test Media Server\t"));
		assertTrue(text, text.contains("127.0.0.1\tLiving Room TV._hap._tcp.local"));
		assertTrue(text, text.contains("\tmd\tTV1"));
		// The expected SRV host is the service name without its spaces, followed on the next line
		// by the port passed to addService.
		assertTrue(text, text.contains("\tSRV: LivingRoomTV.local\n\tPort:8080"));
		// The empty line between the heading and the player name is part of the expected layout.
		assertTrue(text, text.contains("Bluesound Devices\n\nKitchen\n"));
		// the hub's devices with their properties and functions
		assertTrue(text, text.contains("\tlabel\tLiving Room TV"));
		assertTrue(text, text.contains("\tPowerOn\t{\"command\":\"PowerOn\""));
	}

	/** Whether the UPnP search found the server. */
	private static boolean upnpServerFound() {
		// Looks up the gateway registered under gw.UPnP. The result is false while the scan has
		// not created it, and true only once it holds at least one device.
		UpnpGateway gw = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class);
		return gw != null && gw.getDevices().length > 0;
	}
}
