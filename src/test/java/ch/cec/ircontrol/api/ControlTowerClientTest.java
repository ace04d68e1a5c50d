package ch.cec.ircontrol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.IRControlApplication;
import devices.ControlTowerServer;

@RunWith(RobolectricTestRunner.class)
public class ControlTowerClientTest {

	private ControlTowerServer server;

	@Before
	public void setUp() throws Exception {
		server = new ControlTowerServer();
		server.addAccount("me@example.org", "secret");
		server.addModel("Sony", "TV", "4711", "KDL-40");
		server.addModel("Sony", "Receiver", "4712", "STR-DN");
		server.addCode("4711", "Power", "0000 006D 0000 0002 0016 002D 0016 0016");
		server.addCode("4711", "Volume Up", "0000 006D 0000 0002 0016 0016 0016 0016");
		// the code database's address is a setting, pointed at the loopback stand-in
		IRControlApplication.putSetting("ControlTowerUrl", server.getUrl());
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
		assertTrue(client.isLoggedIn());

		BrandListRequest brands = new BrandListRequest(client);
		client.runOperation(brands);
		assertArrayEquals(new String[] {"Sony"}, brands.getBrandNames());

		TypeListRequest types = new TypeListRequest(client, "Sony");
		client.runOperation(types);
		assertArrayEquals(new String[] {"TV", "Receiver"}, types.getTypes());

		ModelListRequest models = new ModelListRequest(client, "Sony", "TV");
		client.runOperation(models);
		assertEquals(1, models.getModels().length);
		assertEquals("4711", models.getModels()[0].getId());
		assertEquals("KDL-40", models.getModels()[0].getName());

		CodeSetRequest codes = new CodeSetRequest(client, models.getModels()[0].getId());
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
		assertEquals("Invalid e-mail or password", login.getError());
		assertFalse(login.getApiKey() != null);
	}
}
