/*
 * Exercises the Data Transfer screen under Robolectric in three tests. An export written by
 * ArchiveManager is sent over loopback to the transfer server that the import tab starts, and it
 * shows up in the import list. Ticking a row on the export tab enables Process. The search for
 * other systems hides its progress bar once it is over. The last two tests start the app through
 * DataImportTest.openDataTransfer, and the search test stops the WifiDirectManager singleton
 * itself.
 */
package ch.cec.ircontrol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;
import devices.ShadowWifiP2pStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowWifiP2pStandIn.class)
public class DataTransferActivityTest {

	/**
	 * Scans the import list in order and returns the first macro row whose default name equals id,
	 * or null; the test polls it, so null just means the macro has not arrived yet.
	 */
	private static MacroItem findMacro(DataTransferActivity activity, String id) {
		for (int i = 0; i < activity.importAdapter.getCount(); i++) {
			TransferItem item = activity.importAdapter.getItem(i);
			if (item instanceof MacroItem && id.equals(item.getDefaultName())) {
				return (MacroItem) item;
			}
		}
		return null;
	}

	@Test
	public void exportSentByAnotherSystemIsListedOnTheImportTab() throws Exception {
		// The controller is kept so that finally can pause, stop and destroy the activity even
		// when an assertion fails.
		ActivityController<DataTransferActivity> controller = Robolectric.buildActivity(DataTransferActivity.class).setup();
		final DataTransferActivity activity = controller.get();
		try {
			// the import tab starts the transfer server on port 45054
			View importTab = AppRun.findByText(activity.getWindow().getDecorView(), "Import");
			assertNotNull(importTab);
			importTab.performClick();
			AppRun.waitFor(() -> activity.importMode, 5000);
			// the transfer server is advertised to Wi-Fi Direct peers
			assertEquals(1, ShadowWifiP2pStandIn.getLocalServices().size());

			final File export = File.createTempFile("export", ".zip");
			try (OutputStream out = new FileOutputStream(export)) {
				// One macro named Evening is the only item, so the received archive yields the row
				// that findMacro looks for.
				ArchiveManager.getInstance().writeExport(out, new TransferItem[] {new MacroItem(null, new Macro("Evening"))}, "from the tablet");
			}
			// Stays null until the sending thread finishes, so the wait can tell a pending send
			// from a finished one.
			final AtomicReference<Boolean> sent = new AtomicReference<Boolean>();
			// the server takes the next port when 45054 is busy
			final int port = ((WifiTransferServer) org.robolectric.util.ReflectionHelpers.getField(activity, "transferServer")).getPort();
			// The send runs on its own thread so the test thread stays free to poll; a second
			// WifiTransferServer built with null serves only as the sender.
			new Thread(() -> sent.set(new WifiTransferServer(null).sendFile(export, "127.0.0.1", port))).start();
			AppRun.waitFor(() -> sent.get() != null && findMacro(activity, "Evening") != null, 20000);

			assertEquals(Boolean.TRUE, sent.get());
			MacroItem evening = findMacro(activity, "Evening");
			assertTrue(evening.isConflicting());
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void tickingARowOnTheExportTabTurnsProcessOn() throws Exception {
		DataTransferActivity transfer = DataImportTest.openDataTransfer();
		View decor = transfer.getWindow().getDecorView();
		View process = AppRun.findByText(decor, "Process");
		// Nothing is ticked on a fresh screen, so Process starts off.
		assertFalse(process.isEnabled());
		// the box on the Main page's row
		DialogRun.find(DialogRun.find(decor, ListView.class).get(0), CheckBox.class).get(0).performClick();
		// The button may turn on after the click returns, so it is polled for up to 10 s.
		AppRun.waitFor(process::isEnabled, 10000);
	}

	@Test
	public void theSearchForOtherSystemsHidesItsProgressWhenItIsOver() throws Exception {
		// Wi-Fi Direct peer discovery on Android needs fine location, so the permission is granted
		// before the screen opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DataTransferActivity transfer = DataImportTest.openDataTransfer();
		// the lupe of the "IRControl Device" row opens the list of the systems found
		View form = (View) DialogRun.text(transfer.getWindow().getDecorView(), "IRControl Device").getParent();
		for (ShiftImageButton button : DialogRun.find(form, ShiftImageButton.class)) {
			// Only the first button of the row that has a click listener is pressed; buttons
			// without one are skipped.
			if (button.hasOnClickListeners()) {
				button.performClick();
				break;
			}
		}
		try {
			DialogActivity dialog = DialogRun.open();
			ProgressBar progress = DialogRun.find(dialog.getWindow().getDecorView(), ProgressBar.class).get(0);
			assertEquals(View.VISIBLE, progress.getVisibility());
			// the search asks again after 5 s and then waits for the answers
			AppRun.waitFor(() -> progress.getVisibility() == View.GONE, 50000);
		} finally {
			// Stops the search in finally so it does not run on into later tests in the same JVM.
			WifiDirectManager.getInstance().stop();
		}
	}
}
