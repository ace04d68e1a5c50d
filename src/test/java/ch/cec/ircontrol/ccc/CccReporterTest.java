/*
 * Tests CccReporter against a local ControlTowerServer that keeps every record it receives. Each
 * test points the reporter at the server through the "CccServiceUrl" setting. When enabled, the
 * reporter fetches an id, sends it with the event and saves it; when disabled, it sends nothing.
 * tearDown resets the static enabled flag before closing the server, so the next test starts opted
 * out.
 */
package ch.cec.ircontrol.ccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.IRControlApplication;
import devices.ControlTowerServer;

@RunWith(RobolectricTestRunner.class)
public class CccReporterTest {

	private ControlTowerServer server;

	@Before
	public void setUp() throws Exception {
		server = new ControlTowerServer();
		// the agent account as the reporter gives it
		server.setAgent("cccagent", "<CCC_AGENT_PASSWORD>");
		// the usage report's address is a setting, pointed at the loopback stand-in
		IRControlApplication.putSetting("CccServiceUrl", server.getUrl());
	}

	@After
	public void tearDown() throws Exception {
		CccReporter.setEnabled(false);
		server.close();
	}

	/**
	 * Polls every 50 ms for up to 10 s and returns whatever has arrived, which may be fewer than
	 * count.
	 */
	private List<String> awaitRecords(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (server.getRecords().size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return server.getRecords();
	}

	@Test
	public void optedInReportIsSentWithTheFetchedId() throws Exception {
		CccReporter.setEnabled(true);
		CccReporter.reportEvent("setup-opened");
		List<String> records = awaitRecords(1);
		assertEquals(1, records.size());
		// Id 1000 comes from the server, type 7 is the event record, and the data is the event
		// name; the id is also saved as the "cccid" setting.
		assertEquals("<record><cccid>1000</cccid><type>7</type><data>setup-opened</data></record>", records.get(0));
		assertEquals("1000", IRControlApplication.getSetting("cccid"));
	}

	@Test
	public void nothingIsSentWithoutOptIn() throws Exception {
		CccReporter.setEnabled(false);
		CccReporter.reportEvent("setup-opened");
		// Gives a disabled reporter 500 ms to send something, then requires the server to have
		// received nothing.
		Thread.sleep(500);
		assertTrue(server.getRecords().isEmpty());
	}
}
