/*
 * Runs the code database client and the Control Tower import against a loopback
 * ControlTowerServer, which setUp fills with one account, two Sony models and two codes for model
 * 4711. The server's URL goes into the app's settings, and tearDown closes the server after each
 * test. The first two tests call the client directly. The third drives the setup screens against a
 * fake iTach: add a target, open Control Tower, pick row 0 three times, press Ok. It then restarts
 * the app and reads the saved commands back. Direct mode is reset each time because the client is
 * a single shared instance.
 */
package ch.cec.ircontrol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static ch.cec.ircontrol.setup.SetupRun.fieldAfter;
import static ch.cec.ircontrol.setup.SetupRun.menu;
import static ch.cec.ircontrol.setup.SetupRun.tap;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.IrSequenceCommand;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.SetupActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupRun;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import devices.ControlTowerServer;
import devices.ItachDevice;

import java.net.DatagramSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlTowerClientTest {

	/**
	 * New for each test and closed in tearDown, so accounts and codes never carry over between
	 * tests.
	 */
	private ControlTowerServer server;

	@Before
	public void setUp() throws Exception {
		server = new ControlTowerServer();
		server.addAccount("me@example.org", "secret");
		server.addModel("Sony", "TV", "4711", "KDL-40");
		server.addModel("Sony", "Receiver", "4712", "STR-DN");
		// Pronto hex codes; the third test checks what the iTach target stores for them.
		server.addCode("4711", "Power", "0000 006D 0000 0002 0016 002D 0016 0016");
		server.addCode("4711", "Volume Up", "0000 006D 0000 0002 0016 0016 0016 0016");
		// the code database's address is a setting, pointed at the loopback stand-in
		IRControlApplication.putSetting("ControlTowerUrl", server.getUrl());
		// the app's one client keeps the direct mode an iTach target's screen set in an earlier test
		ControlTowerClient.getInstance().setDirectMode(false);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void loginThenBrandTypeModelAndCodeSetAreDownloaded() {
		ControlTowerClient client = ControlTowerClient.getInstance();
		LoginRequest login = client.login("me@example.org", "secret");
		assertNull(login.getError());
		// The client keeps the login state; the list requests that follow go through this same
		// instance.
		assertTrue(client.isLoggedIn());

		BrandListRequest brands = new BrandListRequest(client);
		client.runOperation(brands);
		assertArrayEquals(new String[] {"Sony"}, brands.getBrandNames());

		TypeListRequest types = new TypeListRequest(client, "Sony");
		client.runOperation(types);
		// Types come back in the order they were added, TV and then Receiver; the row-0 picks in
		// the third test rely on that.
		assertArrayEquals(new String[] {"TV", "Receiver"}, types.getTypes());

		ModelListRequest models = new ModelListRequest(client, "Sony", "TV");
		client.runOperation(models);
		assertEquals(1, models.getModels().length);
		assertEquals("4711", models.getModels()[0].getId());
		assertEquals("KDL-40", models.getModels()[0].getName());

		CodeSetRequest codes = new CodeSetRequest(client, models.getModels()[0].getId());
		// The code set is fetched by its own call, not through runOperation, and reports failures
		// through getError.
		codes.fetchCodeSet();
		assertNull(codes.getError());
		CodeEntry[] entries = codes.getEntries();
		assertEquals(2, entries.length);
		assertEquals("Power", entries[0].getFunction());
		assertEquals("0000 006D 0000 0002 0016 002D 0016 0016", entries[0].getHexCode());
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginRequest login = ControlTowerClient.getInstance().login("me@example.org", "wrong");
		assertNotNull(login.getError());
		// The server's refusal text is handed on unchanged, and no API key is set.
		assertEquals("Invalid e-mail or password", login.getError());
		assertFalse(login.getApiKey() != null);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void okInTheControlTowerOfAnItachTargetSavesTheModelsCodesNamedByFunction() throws Exception {
		// the code service's address is a setting too; the app logs in with its own account
		IRControlApplication.putSetting("CodeServiceUrl", server.getUrl());
		server.addAccount("<user>", "<password>");
		// Binds a free UDP port only to learn its number and closes it at once, so iTach discovery
		// is sent to a loopback port this test does not listen on; the gateway is reached through
		// the ip and port in Gateways.xml.
		DatagramSocket free = new DatagramSocket(0);
		ItachGateway.setDiscoveryAddress("127.0.0.1", free.getLocalPort());
		free.close();
		// Closing the fake iTach when the try block ends happens before the restart at the end of
		// the test.
		try (ItachDevice itach = new ItachDevice("IR")) {
			// An empty saved page, so the start does not go through the first-run install.
			EditorRun.savePage("");
			AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Gateway type=\"GCItach\"><id>itach</id><ip>127.0.0.1</ip><port>" + itach.getPort()
					+ "</port></Gateway>\n</Items>\n");
			AppRun.start();
			SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
			// The setup fragment's first ListView is the gateway and target list; it fills in the
			// background.
			final ListView list = DialogRun.find(setup.getCurrentFragment().getView(), ListView.class).get(0);
			AppRun.waitFor(() -> list.getCount() > 0, 10000);
			// once the iTach has listed its IR module, Add Target makes the IR target itself
			AppRun.waitFor(() -> DeviceStore.getInstance().getGateway("itach", ItachGateway.class).getLinkType() != null,
					10000);

			menu(list, SetupDataManager.getInstance().findGateway("itach"), "Add Target");
			Activity add = SetupRun.next();
			fieldAfter(add.getWindow().getDecorView(), "Name").setText("Television");
			fieldAfter(add.getWindow().getDecorView(), "ID").setText("tv");
			tap(add, "Ok");
			// The new target is the gateway's first control; the list grows past one row once it
			// is shown.
			Device2 tv = SetupDataManager.getInstance().getControlsByGateway("itach")[0];
			AppRun.waitFor(() -> list.getCount() > 1, 10000);
			menu(list, tv, "Edit Target");
			Activity edit = SetupRun.next();
			tap(edit, "Commands");
			// enabled once the iTach has listed its modules
			final View controlTower = AppRun.findByText(edit.getWindow().getDecorView(), "Control Tower");
			AppRun.waitFor(() -> controlTower.isEnabled(), 10000);
			tap(edit, "Control Tower");
			Activity tower = SetupRun.next();
			final List<ListView> pickers = DialogRun.find(tower.getWindow().getDecorView(), ListView.class);
			AppRun.waitFor(() -> pickers.get(0).getCount() > 0, 10000);
			// Picker 0 is brand, 1 is type, 2 is model. Row 0 each time gives Sony, TV and KDL-40
			// (id 4711), the model that has the two codes.
			DialogRun.tapRow(pickers.get(0), 0);
			AppRun.waitFor(() -> pickers.get(1).getCount() > 0, 10000);
			DialogRun.tapRow(pickers.get(1), 0);
			AppRun.waitFor(() -> pickers.get(2).getCount() > 0, 10000);
			DialogRun.tapRow(pickers.get(2), 0);
			tap(tower, "Ok");
			// the target's command list shows the imported codes
			final ListView commands = DialogRun.find(edit.getWindow().getDecorView(), ListView.class).get(0);
			// Both codes of model 4711 show up, Power and Volume Up.
			AppRun.waitFor(() -> commands.getCount() == 2, 10000);
			tap(edit, "Ok");
		}
		// after a restart the target is read back from the saved Devices: each code under its
		// function, kept as the iTach sends it (carrier, repeat, offset, then the burst pairs)
		IRControlApplication.getInstance().shutdown();
		AppRun.start();
		GcItachTarget saved = DeviceStore.getInstance().getControl("tv", GcItachTarget.class);
		// The Pronto carrier word 006D is 109, which comes to about 38028 Hz. The burst words 0016
		// 002D 0016 0016 become 22,45,22,22 after the two 1s.
		assertEquals("38028,1,1,22,45,22,22", ((IrSequenceCommand) saved.getCommand("Power")).getSequence());
		assertEquals("38028,1,1,22,22,22,22", ((IrSequenceCommand) saved.getCommand("Volume Up")).getSequence());
	}
}
