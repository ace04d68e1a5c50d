/*
 * Drives System Info as a user would. Each test starts the app on the files written in setUp,
 * opens the drawer and follows its System Info entry, then reads the texts drawn in its tabs. The
 * static controller holds the activity under test, so tearDown can pause, stop and destroy it
 * before calling MainActivity.shutDown. shown and openTab draw a frame before texts are read from
 * the decor view.
 */
package ch.cec.ircontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * System Info, opened from the drawer menu: the service states, the memory, screen and Wi-Fi facts,
 * the log with the saved filter, the threads, and a restart of the services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SystemInfoActivityTest {

	/**
	 * Set by openFromDrawer and reassigned in the second-instance test; tearDown destroys whatever
	 * it holds, so a built activity must end up here to be cleaned up.
	 */
	private static ActivityController<SystemInfoActivity> controller;

	@Before
	public void setUp() throws Exception {
		AppRun.writeFile("IRControl.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
				+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n</Items>\n");
		AppRun.writeFile("Main.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		// One HTTPGateway with id web, which the service list shows and the restart test looks up
		// in DeviceStore.
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Gateway type=\"HTTPGateway\"><id>web</id></Gateway>\n</Items>\n");
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putFloat("Version", Float.parseFloat(IRControlApplication.getVersion()))
				.putBoolean("privacyPolicyAccepted[0]", true)
				// the view filter saved by the log filter dialog: Network entries from level 1 up
				.putString("LogCategoryFilter", Integer.toString(LogCategory.NETWORK.getCode()))
				.putString("LogLevelFilter", "1").commit();
	}

	@After
	public void tearDown() {
		// leaving System Info gives back the log lock and the event listener
		if (controller != null) {
			// Runs pause, stop and destroy in that order, as Android would when the activity is
			// left.
			controller.pause().stop().destroy();
			controller = null;
		}
		// and Exit from the menu stops the services, as a new start expects
		MainActivity.shutDown();
	}

	private static SystemInfoActivity openFromDrawer() {
		MainActivity main = AppRun.start();
		main.findViewById(R.id.setupbutton).performClick();
		// Frames are drawn while waiting so the drawer animation can finish, within 3000 ms.
		AppRun.waitFor(() -> {
			AppRun.drawFrame(main);
			return main.drawer.isDrawerOpen(Gravity.END);
		}, 3000);
		AppRun.findByText(main.findViewById(R.id.setuplayout), "System Info").performClick();
		// The menu entry only starts an intent; building SystemInfoActivity from it and making it
		// visible gives the running screen.
		Intent started = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(SystemInfoActivity.class, started).setup().visible();
		SystemInfoActivity info = controller.get();
		// A first frame lays out the views so their texts can be read.
		AppRun.drawFrame(info);
		return info;
	}

	private static List<String> shown(SystemInfoActivity info) {
		AppRun.drawFrame(info);
		return AppRun.texts(info.getWindow().getDecorView());
	}

	private static void openTab(SystemInfoActivity info, String tab) {
		View button = AppRun.findByText(info.getWindow().getDecorView(), tab);
		assertNotNull(tab, button);
		button.performClick();
		AppRun.drawFrame(info);
	}

	@Test
	public void showsServicesInfoFilteredLogAndThreads() {
		// Two entries in different categories; the saved Network filter must keep the first and
		// hide the second.
		Log.logWarning("Gateway web answered", LogCategory.NETWORK);
		Log.logWarning("Page Main drawn", LogCategory.APPLICATION);
		SystemInfoActivity info = openFromDrawer();

		// Service rows appear asynchronously, so the test waits for the schedule manager entry
		// before reading the list.
		AppRun.waitFor(() -> shown(info).contains("IRControl Schedule Manager"), 5000);
		List<String> services = shown(info);
		assertTrue(services.toString(), services.contains("IRControl RemoteView Service"));
		assertTrue(services.toString(), services.contains("MulticastDNS Service"));
		// web is the gateway id written to Gateways.xml in setUp.
		assertTrue(services.toString(), services.contains("web"));

		openTab(info, "Info");
		List<String> facts = shown(info);
		// Each label of the Info tab is checked on its own, so a failure names the missing one.
		for (String label : new String[] {"Total Memory", "Available Memory", "Base Window width", "Screen DPI", "SSID", "IP", "Mac"}) {
			assertTrue(label + " in " + facts, facts.contains(label));
		}

		openTab(info, "Log");
		// the saved filter is applied a moment after the tab opens
		AppRun.waitFor(() -> {
			List<String> log = shown(info);
			return log.contains("Gateway web answered") && !log.contains("Page Main drawn");
		}, 5000);

		openTab(info, "Thread");
		List<String> threads = shown(info);
		assertTrue(threads.toString(), threads.contains("Pool Threads"));
		assertTrue(threads.toString(), threads.contains("Free Pool Threads"));
	}

	@Test
	public void logTabOpensOnceTheSystemInfoLeftBeforeGivesUpTheLog() {
		Log.logWarning("Gateway web answered", LogCategory.NETWORK);
		SystemInfoActivity left = openFromDrawer();
		openTab(left, "Log");
		// Kept so it can be destroyed later; controller then points at the new instance, so
		// tearDown destroys that one.
		ActivityController<SystemInfoActivity> leaving = controller;
		// System Info opened again before the one left on its Log tab is destroyed
		controller = Robolectric.buildActivity(SystemInfoActivity.class).setup().visible();
		SystemInfoActivity info = controller.get();
		openTab(info, "Log");
		// The earlier instance is destroyed only now, after which the new Log tab must fill with
		// the entry within 5000 ms.
		leaving.pause().stop().destroy();
		AppRun.waitFor(() -> shown(info).contains("Gateway web answered"), 5000);
	}

	@Test
	public void restartButtonRestartsTheServicesAfterYes() {
		SystemInfoActivity info = openFromDrawer();
		// The gateway object before the restart, compared by identity later to show that the store
		// was rebuilt.
		BaseGateway2 before = DeviceStore.getInstance().getGateway("web", BaseGateway2.class);
		assertNotNull(before);

		// the service list's two shown buttons: reload, then restart
		List<View> buttons = new ArrayList<View>();
		// Collects the visible IconButtons under the content view in tree order; exactly two are
		// expected, and the second is restart.
		iconButtons(info.findViewById(R.id.content), buttons);
		assertEquals(2, buttons.size());
		buttons.get(1).performClick();
		DialogActivity question = DialogRun.open();
		assertTrue(AppRun.texts(question.getWindow().getDecorView()).contains("Restart IR Control System?"));
		// Yes confirms the question; the restart runs in the background, so the next step polls.
		DialogRun.text(question.getWindow().getDecorView(), "Yes").performClick();

		// the gateways are read again from the saved files, and the list shows them again
		AppRun.waitFor(() -> {
			BaseGateway2 now = DeviceStore.getInstance().getGateway("web", BaseGateway2.class);
			// A different, non-null web gateway object together with its row shown again means the
			// restart has finished, within 15000 ms.
			return now != null && now != before && shown(info).contains("web");
		}, 15000);
		assertNotSame(before, DeviceStore.getInstance().getGateway("web", BaseGateway2.class));
		assertTrue(shown(info).contains("IRControl Schedule Manager"));
		// the restart keeps the user's files
		File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
		// The restart must leave the user's files in the files folder.
		assertTrue(new File(files, "device/Gateways.xml").exists());
		assertTrue(new File(files, "Main.xml").exists());
	}

	private static void iconButtons(View view, List<View> found) {
		// A hidden view and its whole subtree are skipped, so buttons inside hidden groups are not
		// counted.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof IconButton) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				iconButtons(group.getChildAt(i), found);
			}
		}
	}
}
