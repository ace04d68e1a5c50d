/*
 * Drives the Devices & Targets screen under Robolectric as a user would. Header buttons and row
 * menus open activities, which next() builds from the intent the current activity started. Results
 * are checked both in SetupDataManager and in device/Gateways.xml on disk. One test adds, edits
 * and deletes a TCP gateway. Two others open Edit Device on a stored gateway whose MAC the network
 * manager knows, and check that the network name found for that address is shown on the main
 * thread and saved.
 */
package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.SetupRun.menu;
import static ch.cec.ircontrol.setup.SetupRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Devices & Targets section: adding a gateway by hand, editing its address and port, and
 * deleting it, each saved to device/Gateways.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GatewaySetupTest {

	// the iTach beacons the device selection listens for come to a free port on loopback
	@Before
	public void setUp() throws Exception {
		DatagramSocket free = new DatagramSocket(0);
		ItachGateway.setDiscoveryAddress("127.0.0.1", free.getLocalPort());
		// The socket only reserves a free port number long enough to read it; it is closed so that
		// the page's listener can bind that port itself.
		free.close();
	}

	/** Starts the activity the current activity asked for, as Android would. */
	@SuppressWarnings("unchecked")
	private static Activity next() throws Exception {
		// Robolectric records started intents instead of launching them. This takes the latest one
		// from whichever activity is current, fails if none was started, and builds and sets up an
		// activity of the class the intent names; idling the main looper then runs what the new
		// activity posted during setup.
		Intent intent = shadowOf(IRControlApplication.getCurrentActivity()).getNextStartedActivity();
		assertNotNull("nothing was opened", intent);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String gatewaysXml() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "device/Gateways.xml");
		// A missing file gives the empty string, so the contains checks below fail or pass instead
		// of throwing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	private static TcpGateway gateway() {
		// Returns the first TcpGateway the setup data holds, or null once none is left, which is
		// how the deletion is checked.
		for (BaseGateway2 gateway : SetupDataManager.getInstance().getGateways()) {
			if (gateway instanceof TcpGateway) {
				return (TcpGateway) gateway;
			}
		}
		return null;
	}

	@Test
	public void gatewayIsAddedEditedAndDeleted() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View devices = setup.getCurrentFragment().getView();
		final ListView list = DialogRun.find(devices, ListView.class).get(0);
		// the list's header buttons: edit, delete, add, help
		DialogRun.find(devices, IconButton.class).get(2).performClick();
		// The device selection page comes first; its Add manually entry opens the add page.
		Activity selection = next();
		tap(selection, "Add manually");

		Activity add = next();
		ComboBox type = DialogRun.find(add.getWindow().getDecorView(), ComboBox.class).get(0);
		// The type combo is set by matching the registry's display name TCP Gateway; the idle
		// afterwards lets the page rebuild its fields for that type.
		for (DeviceRegistry.DeviceType item : DeviceRegistry.getDeviceTypes()) {
			if ("TCP Gateway".equals(item.getName())) {
				type.setSelectedItem(item);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// name, id, mac, ip, network name, port
		List<EditText> fields = DialogRun.find(add.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("Amplifier");
		fields.get(3).setText("127.0.0.1");
		// Only the name, ip and port are filled; the id, MAC and network name stay empty.
		fields.get(5).setText("4998");
		// Ok also completes the device selection page beneath
		tap(add, "Ok");
		assertTrue(selection.isFinishing());

		// The gateway must be in the setup data with the typed ip and the port as an int, and its
		// name must already be in Gateways.xml on disk.
		TcpGateway gateway = gateway();
		assertNotNull("the gateway was not added", gateway);
		assertEquals("127.0.0.1", gateway.getConfiguredIp());
		assertEquals(4998, gateway.getPort());
		assertTrue(gatewaysXml(), gatewaysXml().contains("Amplifier"));

		// The list fills asynchronously, so the test waits up to ten seconds before opening the
		// row's menu.
		AppRun.waitFor(() -> list.getCount() > 0, 10000);
		menu(list, gateway, "Edit Device");
		Activity edit = next();
		fields = DialogRun.find(edit.getWindow().getDecorView(), EditText.class);
		fields.get(3).setText("127.0.0.2");
		// a port above 65535 is refused: Ok stays off
		fields.get(5).setText("70000");
		View ok = AppRun.findByText(edit.getWindow().getDecorView(), "Ok");
		// 70000 is above 65535 and keeps Ok disabled; 5000 is accepted and enables it again.
		assertFalse(ok.isEnabled());
		fields.get(5).setText("5000");
		assertTrue(ok.isEnabled());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The gateway is fetched again instead of using the earlier reference, and the new port
		// must also reach Gateways.xml.
		assertEquals("127.0.0.2", gateway().getConfiguredIp());
		assertEquals(5000, gateway().getPort());
		assertTrue(gatewaysXml(), gatewaysXml().contains("5000"));

		menu(list, gateway(), "Delete Device");
		// Delete asks for confirmation in a dialog activity; Yes removes the gateway from both the
		// setup data and the file.
		DialogActivity question = DialogRun.open();
		DialogRun.text(question.getWindow().getDecorView(), "Yes").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(gateway());
		assertFalse(gatewaysXml(), gatewaysXml().contains("Amplifier"));
	}

	/**
	 * Opens Edit Device of a stored TCP gateway at 127.0.0.2, whose mac the network scan found at
	 * the address named localhost.
	 */
	private static Activity editGatewayOfScannedMac() throws Exception {
		EditorRun.savePage("");
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Gateway type=\"TCPGateway\"><id>amp</id><ip>127.0.0.2</ip><port>4998</port></Gateway>\n</Items>\n");
		AppRun.start();
		// The MAC is mapped to loopback before the screen is built, so a lookup for the typed MAC
		// finds loopback rather than the stored address 127.0.0.2.
		NetworkManager.getInstance().putMac("02:00:00:12:34:56", "127.0.0.1");
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = DialogRun.find(setup.getCurrentFragment().getView(), ListView.class).get(0);
		AppRun.waitFor(() -> list.getCount() > 0, 10000);
		menu(list, gateway(), "Edit Device");
		return next();
	}

	/**
	 * Types the scanned mac into Edit Device's fields (name, id, mac, ip, network name, port),
	 * clears the ip and waits for the network name.
	 */
	private static void typeScannedMac(final List<EditText> fields) throws Exception {
		fields.get(2).setText("02:00:00:12:34:56");
		// With the ip emptied, a network name that appears can only come from the typed MAC; the
		// wait ends once field 4, the network name, is non-empty, or after ten seconds.
		fields.get(3).setText("");
		AppRun.waitFor(() -> fields.get(4).getText().length() > 0, 10000);
	}

	@Test
	public void theNetworkNameIsLookedUpForTheAddressOfTheTypedMac() throws Exception {
		Activity edit = editGatewayOfScannedMac();
		final List<EditText> fields = DialogRun.find(edit.getWindow().getDecorView(), EditText.class);
		typeScannedMac(fields);
		// Loopback resolves to localhost, and Ok must carry that name into the stored gateway's
		// network name.
		assertEquals("localhost", fields.get(4).getText().toString());
		AppRun.findByText(edit.getWindow().getDecorView(), "Ok").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("localhost", gateway().getNetName());
	}

	@Test
	public void theLookedUpNetworkNameIsShownOnTheUiThread() throws Exception {
		Activity edit = editGatewayOfScannedMac();
		final List<EditText> fields = DialogRun.find(edit.getWindow().getDecorView(), EditText.class);
		final List<Thread> writers = new ArrayList<Thread>();
		fields.get(4).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Each change of the network name field records the thread that made it; the first
				// recorded writer must be the main looper's thread, so a result found on another
				// thread has to be posted back before it is shown.
				writers.add(Thread.currentThread());
			}
		});
		typeScannedMac(fields);
		assertEquals(Looper.getMainLooper().getThread(), writers.get(0));
	}
}
