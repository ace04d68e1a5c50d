/*
 * Robolectric tests of the main screen at a 1280x800 landscape size. They cover a first start that
 * installs the base files, a start on pages written by savePages, and a page button that starts
 * TabControlpageActivity. They also cover the drawer menu entries and the privacy policy dialog's
 * cancel. Each test starts the app through AppRun.start and checks texts found in the view tree.
 * savePages must run before the start so the app reads those files and preferences instead of
 * showing the welcome page.
 */
package ch.cec.ircontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import ch.cec.ircontrol.data.DataTransferActivity;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupActivity;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.setup.dialogs.PrivacyPolicyController;
import ch.cec.ircontrol.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityTest {

	/**
	 * Page list naming Main.xml and Kitchen.xml, each with a 1280x800 base size that matches the
	 * test qualifiers.
	 */
	private static final String PAGES = "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
			+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
			+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n"
			+ "<Page><name>Kitchen</name><file>Kitchen.xml</file><type>Normal</type>"
			+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n"
			+ "</Items>\n";

	/**
	 * Wraps items in a page whose first element is a Text showing the title, so a test can
	 * recognise the page by it; for example, page("Kitchen Lights", "") gives a page with that
	 * single text.
	 */
	private static String page(String title, String items) {
		return "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>1280</basePageWidth>"
				+ "<basePageHeight>800</basePageHeight><type>Normal</type>\n"
				+ "<Text><x>40</x><y>40</y><width>600</width><height>80</height><text>" + title
				+ "</text><size>40</size></Text>\n" + items + "</Items>\n";
	}

	/**
	 * What earlier runs left: two pages in the files folder (Main opens Kitchen), the installed version
	 * and the accepted privacy policy.
	 */
	private static void savePages() throws Exception {
		// The first-start test checks that IRControl.xml is absent, so writing it here sets this
		// state apart from a first start.
		AppRun.writeFile("IRControl.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("Pages.xml", PAGES);
		AppRun.writeFile("Main.xml", page("Living Room",
				"<TextButton><x>40</x><y>200</y><width>300</width><height>80</height><text>Open Kitchen</text>"
						+ "<size>28</size><Action type=\"Page\"><file>Kitchen.xml</file></Action></TextButton>\n"));
		AppRun.writeFile("Kitchen.xml", page("Kitchen Lights", ""));
		// The stored version equals the running one, parsed as a float, and the policy flag is
		// true, as an earlier run would have left them.
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putFloat("Version", Float.parseFloat(IRControlApplication.getVersion()))
				.putBoolean("privacyPolicyAccepted[0]", true).commit();
	}

	@Test
	public void firstStartInstallsTheBaseConfigurationAndShowsTheMainPage() {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Checked before the start, so the later assertions show that the start itself created the
		// files.
		assertFalse(new File(files, "IRControl.xml").exists());

		MainActivity activity = AppRun.start();

		assertTrue(new File(files, "int/data/IRProtocols.xml").exists());
		assertTrue(new File(files, "Main.xml").exists());
		// The first start opens Main.xml, whose installed content carries the welcome text checked
		// next.
		assertEquals("Main.xml", activity.getController().getFileName());
		assertTrue(AppRun.texts(activity.getView()).contains("Welcome to IRControl"));
		assertTrue(IRControlApplication.getInstance().getInstallationDate() != null);
	}

	@Test
	public void laterStartShowsThePagesSavedInTheFilesFolder() throws Exception {
		savePages();

		MainActivity activity = AppRun.start();

		List<String> texts = AppRun.texts(activity.getView());
		// The text list goes into the failure message to show what was drawn instead.
		assertTrue(texts.toString(), texts.contains("Living Room"));
		assertFalse(texts.contains("Welcome to IRControl"));
	}

	@Test
	public void pageActionOpensTheOtherPageInTabControlpageActivity() throws Exception {
		savePages();
		MainActivity activity = AppRun.start();

		AppRun.findByText(activity.getView(), "Open Kitchen").performClick();
		// The click starts the activity a moment later, so the test polls with peek, which leaves
		// the intent in place, for up to 5000 ms.
		AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabControlpageActivity.class.getName(), intent.getComponent().getClassName());
		// The page action passes its file as the ControlFile extra; building the activity from
		// this intent then shows that Kitchen.xml was loaded.
		assertEquals("Kitchen.xml", intent.getSerializableExtra("ControlFile"));

		TabControlpageActivity tab = Robolectric.buildActivity(TabControlpageActivity.class, intent).setup().get();
		assertTrue(AppRun.texts(tab.getView()).contains("Kitchen Lights"));
		assertFalse(tab.isFinishing());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void drawerMenuOpensSetupSystemInfoDataTransferAboutAndExitEndsTheApp() throws Exception {
		savePages();
		MainActivity activity = AppRun.start();
		View menu = activity.findViewById(R.id.setuplayout);

		activity.findViewById(R.id.setupbutton).performClick();
		// The drawer opens through an animation, so each poll draws a frame until the drawer
		// reports open at the END side, within 3000 ms.
		AppRun.waitFor(() -> {
			AppRun.drawFrame(activity);
			return activity.drawer.isDrawerOpen(Gravity.END);
		}, 3000);

		// Pairs of menu text and the class of the activity that each entry must start.
		String[][] items = {{"Setup IRControl", SetupActivity.class.getName()},
				{"System Info", SystemInfoActivity.class.getName()},
				{"Data Transfer", DataTransferActivity.class.getName()},
				{"About IRControl", AboutActivity.class.getName()}};
		for (String[] item : items) {
			View button = AppRun.findByText(menu, item[0]);
			assertNotNull(item[0], button);
			button.performClick();
			// getNextStartedActivity consumes the intent, so each pass sees only the one its own
			// click started.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertNotNull(item[0], started);
			assertEquals(item[1], started.getComponent().getClassName());
			// Only these two are built, to check that their windows show their own title text.
			if (item[0].equals("System Info") || item[0].equals("About IRControl")) {
				Activity opened = Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(item[1]), started).setup().get();
				assertTrue(AppRun.texts(opened.getWindow().getDecorView()).contains(item[0]));
			}
		}

		AppRun.findByText(menu, "Exit IRControl").performClick();
		assertTrue(activity.isFinishing());
		// Exit both finishes the main activity and leaves no activity registered with the
		// application.
		assertTrue(IRControlApplication.getActivities().length == 0);
	}

	@Test
	public void cancellingThePrivacyPolicyReportsADecline() throws Exception {
		savePages();
		AppRun.start();
		final List<String> reported = new ArrayList<String>();
		// Anonymous subclass that records which of its two callbacks runs.
		new PrivacyPolicyController(false) {
			@Override
			public void onAccept() {
				reported.add("accept");
			}

			@Override
			public void onDecline() {
				reported.add("decline");
			}
		}.show();
		DialogActivity dialog = DialogRun.open();
		// Cancels the first BaseDialog in the dialog activity's window, which must report decline
		// and nothing else.
		AppRun.click(DialogRun.find(dialog.getWindow().getDecorView(), BaseDialog.class).get(0).getCancelButton());
		assertEquals("[decline]", reported.toString());
	}
}
