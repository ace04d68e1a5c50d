/*
 * Starts the app with saved pages and gateways while usage reporting is already accepted in
 * preferences, and checks the usage record it sends. The server's lock is held during the start to
 * delay its replies. That way the usage report is built while the start record's client is still
 * logging in. Once the lock is released, the test waits for a record of type 2 and checks its
 * exact content.
 */
package ch.cec.ircontrol.ccc;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import devices.ControlTowerServer;

/**
 * The usage record of an opted-in start. A class of its own: the reporter keeps its client, and
 * the collector address it was made with, for the rest of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CccUsageReportTest {

	private ControlTowerServer server;

	@After
	public void tearDown() throws Exception {
		// Shuts the app down before closing the server it was reporting to.
		MainActivity.shutDown();
		server.close();
	}

	@Test
	public void optedInStartSendsTheUsageOfTheSavedData() throws Exception {
		server = new ControlTowerServer();
		server.setAgent("cccagent", "<CCC_AGENT_PASSWORD>");
		IRControlApplication.putSetting("CccServiceUrl", server.getUrl());
		// Two Normal pages with empty content and two UDP gateways on ports 4000 and 4001, the
		// data counted in the record checked at 693.
		AppRun.writeFile("IRControl.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type></Page>\n"
				+ "<Page><name>Kitchen</name><file>Kitchen.xml</file><type>Normal</type></Page>\n</Items>\n");
		AppRun.writeFile("Main.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("Kitchen.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Gateway type=\"UDP\"><id>amp</id><ip>127.0.0.1</ip><port>4000</port></Gateway>\n"
				+ "<Gateway type=\"UDP\"><id>tv</id><ip>127.0.0.1</ip><port>4001</port></Gateway>\n</Items>\n");
		// the opt-in as the privacy dialog leaves it, with no setEnabled call in this run
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putFloat("Version", Float.parseFloat(IRControlApplication.getVersion()))
				.putBoolean("privacyPolicyAccepted[0]", true).putBoolean("cccEnabled", true).commit();
		// the collector answers late, as on a slow link (the stand-in answers under its own lock,
		// held here): the start record's client is still logging in when the start has read the
		// saved data and reaches the usage report
		synchronized (server) {
			AppRun.start();
			AppRun.await("saved data read", () -> IRControlApplication.getInstance().isInitialised());
			Thread.sleep(500);
		}
		// Runs after the lock is released, so the delayed replies can arrive; any record
		// containing type 2 ends the wait.
		AppRun.await("usage record", () -> server.getRecords().stream().anyMatch(r -> r.contains("<type>2</type>")));
		// UDP gateways (type 8) twice, no controls, Normal pages (1) twice
		assertTrue(server.getRecords().contains("<record><cccid>1000</cccid><type>2</type><data>aiac-.abac</data></record>"));
	}
}
