package ch.cec.ircontrol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.license.LicenseChecker;
import ch.cec.ircontrol.license.LicenseManager;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.activity.DataActivityFixPage;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import devices.HarmonyHub;
import devices.ShadowWifiP2pStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowWifiP2pStandIn.class)
public class DataImportTest {

	static File zip(String... namesAndContents) throws Exception {
		File f = File.createTempFile("living", ".ipac");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				z.putNextEntry(new ZipEntry(namesAndContents[i]));
				z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	static String items(String content) {
		return "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n" + content + "\n</Items>\n";
	}

	/** Builds the activity the current one has just opened, as Android would. */
	@SuppressWarnings("unchecked")
	static Activity next() throws Exception {
		Intent intent = shadowOf(IRControlApplication.getCurrentActivity()).getNextStartedActivity();
		assertNotNull("nothing was opened", intent);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Picks the archive in the import tab as the document picker hands it back, waits for the
	 * load dialog to finish and presses Process.
	 */
	static void loadAndProcess(DataTransferActivity activity, File archive) throws Exception {
		View decor = activity.getWindow().getDecorView();
		load(activity, archive);
		AppRun.waitFor(() -> activity.importAdapter.getCount() > 0 && AppRun.findByText(decor, "Process").isEnabled(), 10000);
		assertEquals("Data Installation", activity.importAdapter.getItem(0).getDefaultName());
		AppRun.findByText(decor, "Process").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void load(DataTransferActivity activity, File archive) throws Exception {
		View decor = activity.getWindow().getDecorView();
		AppRun.findByText(decor, "Import").performClick();
		AppRun.findByText(decor, "Load").performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archive)));
		next();
	}

	/** Starts the app as the launcher does, with an installed setup, and opens Data Transfer. */
	static DataTransferActivity openDataTransfer() throws Exception {
		return openDataTransfer("");
	}

	/** As openDataTransfer(), with these pages listed beside Main. */
	static DataTransferActivity openDataTransfer(String pages) throws Exception {
		AppRun.writeFile("IRControl.xml", items(""));
		AppRun.writeFile("Pages.xml", items("<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
				+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>" + pages));
		AppRun.writeFile("Main.xml", items("<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight><type>Normal</type>"));
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putFloat("Version", Float.parseFloat(IRControlApplication.getVersion()))
				.putBoolean("privacyPolicyAccepted[0]", true).commit();
		AppRun.start();
		// the setup (gateways, devices) is loaded in the background; the import reads it
		AppRun.waitFor(() -> DeviceStore.getInstance().isInitialized(), 20000);
		// the licence and privacy screens the launcher put on top are left aside
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return Robolectric.buildActivity(DataTransferActivity.class).setup().get();
	}

	/** Picks the row of this id in the import list and opens its Edit page. */
	static Activity edit(DataTransferActivity transfer, String id) throws Exception {
		int row = 0;
		while (!id.equals(transfer.importAdapter.getItem(row).getDefaultName())) {
			row++;
		}
		DialogRun.tapRow(transfer.listPanel.getListView(), row);
		AppRun.click(transfer.listPanel.getEditButton());
		return next();
	}

	private static boolean logged(String message) {
		for (int i = 0; i < Logger.getEntryCount(); i++) {
			if (Logger.getMessage(Logger.readEntry(i)).contains(message)) {
				return true;
			}
		}
		return false;
	}

	/** The last shown text field under view, in tree order. */
	private static EditText lastEditText(View view) {
		EditText found = null;
		if (view instanceof EditText && view.isShown()) {
			found = (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText inner = lastEditText(group.getChildAt(i));
				if (inner != null) {
					found = inner;
				}
			}
		}
		return found;
	}

	static void press(Activity activity, String label) {
		View button = AppRun.findByText(activity.getWindow().getDecorView(), label);
		assertNotNull(label + " in " + AppRun.texts(activity.getWindow().getDecorView()), button);
		// a step enables its button once its background check has answered
		AppRun.waitFor(button::isEnabled, 10000);
		// the buttons take one click in 500 ms (wall clock)
		AppRun.click(button);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void ipacInstallsGatewayHarmonyDevicePicturePageAndStartsTheIpacTrial() throws Exception {
		try (HarmonyHub hub = new HarmonyHub()) {
			// the user's own Harmony hub, as the gateway wizard saved it, pointed at the loopback hub
			AppRun.writeFile("device/Gateways.xml", items("<Gateway type=\"Harmony\"><id>livinghub</id><ip>127.0.0.1</ip><port>"
					+ hub.getPort() + "</port></Gateway>"));
			AppRun.writeFile("device/Devices.xml", items(""));
			File ipac = zip("IRControl.content.xml", items("<Header><Type>DATAINSTALL</Type><Version>1.0</Version>"
					+ "<Description>Living room ipac</Description></Header><Data><Items>"
					+ "<Gateway type=\"IR\"><id>hub</id><scan>ir</scan><title>Your Harmony Hub</title></Gateway>"
					+ "<Device type=\"IR\"><id>tv</id><title>Your TV</title><poweron>tvon</poweron></Device>"
					+ "<Image type=\"dir\"><name>pic/tv</name></Image>"
					+ "<Image type=\"file\"><dir>pic/tv/</dir><file>power.png</file></Image>"
					+ "<Page skip=\"true\"><id>TV.xml</id><device>tv</device></Page>"
					+ "<PageMenu mode=\"no\"><title>Options</title><delete>no</delete></PageMenu>"
					+ "</Items></Data>"),
					"device/Gateways.xml", items("<Gateway type=\"Harmony\"><id>hub</id><ip>192.0.2.1</ip></Gateway>"),
					"device/Devices.xml", items("<Device type=\"Harmony\"><id>tv</id><gateway>hub</gateway></Device>"),
					"PictureCategory.xml", items("<PictureCategory><name>tv</name><path>pic/tv</path><repository>true</repository></PictureCategory>"),
					"pic/tv/power.png", "PNG",
					"Pages.xml", items("<Page><name>TV</name><file>TV.xml</file><type>Normal</type></Page>"),
					"TV.xml", items("<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight><type>Normal</type>"
							+ "<TextButton><x>40</x><y>40</y><width>300</width><height>80</height><text>On</text>"
							+ "<Action type=\"IR\"><device>tv</device><command>tvon</command></Action></TextButton>"));

			DataTransferActivity transfer = openDataTransfer();
			loadAndProcess(transfer, ipac);
			Activity page = next();
			assertTrue(page instanceof DataActivityFixPage);

			// the one Harmony hub of the setup is taken for the archive's gateway
			press(page, "Continue");
			// the Harmony step reads the hub; the user gives the hub's device id
			assertTrue(hub.isLoggedIn());
			lastEditText(page.getWindow().getDecorView()).setText("40001");
			press(page, "Continue");
			// pictures and the page pass by; without sleep mode the ipac licence notice is not a step
			assertNull(AppRun.findByText(page.getWindow().getDecorView(), "ipac License"));
			press(page, "Finish");
			AppRun.waitFor(() -> SetupDataManager.getInstance().getSetup("TV.xml") != null, 15000);

			Device2 tv = SetupDataManager.getInstance().getControlById("tv");
			assertTrue(tv instanceof HarmonyDevice);
			assertEquals("livinghub", tv.getGateway());
			assertEquals("40001", ((HarmonyDevice) tv).getHarmonyDeviceId());
			assertNotNull(tv.getCommand("tvon"));
			assertNotNull(SetupDataManager.getInstance().findPictureCategory("pic/tv"));
			File files = RuntimeEnvironment.getApplication().getFilesDir();
			assertEquals("PNG", new String(Files.readAllBytes(new File(files, "pic/tv/power.png").toPath()), StandardCharsets.UTF_8));
			SetupPage2 tvPage = SetupDataManager.getInstance().getSetup("TV.xml");
			assertNotNull(tvPage);
			// installing an ipac page starts the ipac trial; the licence stays refused
			assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ipacSettings", Context.MODE_PRIVATE).getLong("ipac", -1) > 0);
			assertFalse(LicenseManager.hasLicense());
			assertFalse(LicenseChecker.isLicenseValid());
		}
	}

	@Test
	public void aFileThatIsNoArchiveIsLoggedAndLeavesTheImportListEmpty() throws Exception {
		File notes = File.createTempFile("notes", ".zip");
		Files.write(notes.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		DataTransferActivity transfer = openDataTransfer();
		load(transfer, notes);
		AppRun.waitFor(() -> logged("Error while loading Zip File"), 10000);
		assertEquals(0, transfer.importAdapter.getCount());
	}

	@Test
	public void picturesOfAnExportAreImportedIntoTheirCategory() throws Exception {
		File export = zip("IRControl.content.xml", items("<Header><Type>EXPORT</Type><Version>1.0</Version>"
				+ "<Description>TV pictures</Description></Header>"),
				"PictureCategory.xml", items("<PictureCategory><name>tv</name><path>pic/tv</path><repository>true</repository></PictureCategory>"),
				"pic/tv/power.png", "PNG");
		DataTransferActivity transfer = openDataTransfer();
		View decor = transfer.getWindow().getDecorView();
		load(transfer, export);
		AppRun.waitFor(() -> transfer.importAdapter.getCount() > 0 && AppRun.findByText(decor, "Process").isEnabled(), 10000);
		assertNotNull(ArchiveManager.getInstance().findItem("pic/tv/power.png", PictureItem.class));
		AppRun.findByText(decor, "Process").performClick();

		final File power = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic/tv/power.png");
		AppRun.waitFor(() -> power.exists() && power.length() == 3, 10000);
		assertEquals("PNG", new String(Files.readAllBytes(power.toPath()), StandardCharsets.UTF_8));
		assertNotNull(SetupDataManager.getInstance().findPictureCategory("pic/tv"));
		// the import ends by restarting the app, which clears the stores the next test starts from
		AppRun.waitFor(transfer::isFinishing, 10000);
	}

	@Test
	public void secondClickOnTheEmptyMainPageBoxClosesItsDropdown() throws Exception {
		DataTransferActivity transfer = openDataTransfer();
		View decor = transfer.getWindow().getDecorView();
		// no page is ticked yet, so the export's Main Page box lists nothing
		ComboBox mainPage = DialogRun.find(decor, ComboBox.class).get(0);
		mainPage.performClick();
		assertEquals(1, DialogRun.find(decor, NestedScrollView.class).size());
		// a click after the box's 500 ms throttle
		Thread.sleep(600);
		mainPage.performClick();
		assertEquals(0, DialogRun.find(decor, NestedScrollView.class).size());
	}
}
