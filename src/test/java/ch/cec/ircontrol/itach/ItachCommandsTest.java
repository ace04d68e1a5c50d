/*
 * Checks three pieces of iTach wire handling without a network. It turns a stored IR code into a
 * sendir line, reads a getdevices reply into a module count and connector type, and looks up a
 * model by beacon label or enum name. Each test builds its objects directly and asserts on the
 * returned strings or values.
 */
package ch.cec.ircontrol.itach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wire rules the iTach jobs rest on: how a stored code becomes a sendir line, how the module
 * list is read, and the model names the beacons and the saved gateways use.
 */
@RunWith(RobolectricTestRunner.class)
public class ItachCommandsTest {

	@Test
	public void storedCodesBecomeSendirLines() {
		GcItachTarget tv = new GcItachTarget();
		// Port 2 shows up as the 1:2 address in the serialized line.
		tv.setPort(2);

		// a Pronto code is converted to the carrier in Hz and the burst counts in decimal
		IrSequenceCommand pronto = new IrSequenceCommand(tv);
		pronto.setCcf("0000 006D 0000 0002 0156 00AB 0016 05E0");
		// The four burst words after the Pronto header are hex: 0156 is 342, 00AB is 171, 0016 is
		// 22 and 05E0 is 1504. The 5 passed to IrSendCommand becomes the repeat count.
		assertTrue(new IrSendCommand(tv, pronto, 5).serialize().endsWith(",38028,5,1,342,171,22,1504\r\n"));

		// a learned sequence keeps its fields; a held send rewrites the repeat count and uses id 0
		IrSequenceCommand learned = new IrSequenceCommand(tv);
		learned.setSequence("38000,1,1,342,171,21,1520");
		// The stored repeat count 1 is replaced by the 3 passed in, while the stored carrier and
		// timings pass through unchanged.
		assertEquals("sendir,1:2,0,38000,3,1,342,171,21,1520\r\n", new IrSendCommand(tv, learned, 3).serialize());
	}

	@Test
	public void moduleListNeedsHeaderAndKnownConnector() {
		GetDevicesCommand devices = new GetDevicesCommand();
		devices.handleReply("device,0,0 ETHERNET\rdevice,1,3 RELAY\rendlistdevices");
		assertNull(devices.getError());
		// Two device lines arrive but the count is 1, so the module 0 ETHERNET line is not
		// counted.
		assertEquals(1, devices.getDeviceCount());
		assertEquals(ConnectorType.RELAY, devices.getDeviceType());

		GetDevicesCommand unknown = new GetDevicesCommand();
		unknown.handleReply("device,0,0 ETHERNET\rdevice,1,3 TELEPORTER\rendlistdevices");
		// An unrecognised connector name leaves the type null; the reply is not rejected as a
		// whole.
		assertNull(unknown.getDeviceType());

		GetDevicesCommand broken = new GetDevicesCommand();
		broken.handleReply("ERR_01");
		assertEquals("Unknown Error", broken.getError());
	}

	@Test
	public void modelsAreFoundByBeaconLabelOrSavedName() {
		assertEquals(GlobalCacheModel.WF2IR, GlobalCacheModel.fromLabel("iTachWF2IR"));
		assertEquals(GlobalCacheModel.WF2IR, GlobalCacheModel.fromLabel(GlobalCacheModel.WF2IR.name()));
		try {
			GlobalCacheModel.fromLabel("Toaster");
			// AssertionError is not an IllegalArgumentException, so it escapes the catch and fails
			// the test.
			throw new AssertionError("unknown model accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
