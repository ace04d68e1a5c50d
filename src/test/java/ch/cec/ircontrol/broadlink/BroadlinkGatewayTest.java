/*
 * Tests BroadlinkGateway against a local BroadlinkDevice that records every request and every IR
 * code sent to it. setUp registers a gateway "rm" in DeviceStore and starts its worker thread, so
 * IrAction and LearnEditor reach it by id. tearDown stops the thread, unregisters the gateway and
 * closes the device, in that order. The tests cover sending and repeating a code, learning a code,
 * reading the temperature, and the byte layout of requests and short replies.
 */
package ch.cec.ircontrol.broadlink;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.FormBuilder;
import devices.BroadlinkDevice;

@RunWith(RobolectricTestRunner.class)
public class BroadlinkGatewayTest {

	/**
	 * The code given to the test command; IrTimingEncoder.toPayload turns it into the bytes the
	 * device must receive.
	 */
	private static final String CCF = "0000 006D 0000 0002 0156 00AB 0016 05E0";

	private BroadlinkDevice device;
	private BroadlinkGateway gateway;

	@Before
	public void setUp() throws Exception {
		device = new BroadlinkDevice();
		// The time sync port is static, so it is set again for every new device.
		TimeSync.setDevicePort(device.getPort());
		// the gateway as the gateway editor commits it
		gateway = new BroadlinkGateway();
		gateway.setId("rm");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(device.getPort());
		DeviceStore.getInstance().addGateway(gateway);
		gateway.startWorkerThread();
	}

	@After
	public void tearDown() {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		device.close();
	}

	@Test
	public void buttonSendsIrCodeAndRepeatsItWhileHeld() throws Exception {
		BroadlinkIrTarget tv = new BroadlinkIrTarget();
		tv.setId("tv");
		tv.setGateway("rm");
		SendIrPacket power = new SendIrPacket(tv);
		power.setId("power");
		power.setCcf(CCF);
		tv.addCommand(power);
		DeviceStore.getInstance().addControl(tv);

		// Resolved through DeviceStore: target "tv", whose gateway id "rm" leads to the gateway
		// registered in setUp.
		new IrAction("tv", "power").doExecute();
		await("send", () -> device.getSentCodes().size() == 1);
		// authorised first, so the code went out under the key the device handed out
		assertTrue(gateway.isReady());
		byte[] expected = IrTimingEncoder.toPayload(CCF);
		byte[] sent = device.getSentCodes().get(0);
		// Only the first expected.length bytes are compared, so extra bytes after the code in the
		// sent packet do not matter.
		assertArrayEquals(expected, Arrays.copyOf(sent, expected.length));

		IrAction held = new IrAction("tv", "power");
		// A timed action keeps sending; the await asks for at least four codes before it is
		// stopped.
		held.makeTimed();
		held.doExecute();
		await("repeats", () -> device.getSentCodes().size() >= 4);
		held.setRepeating();
		// The first 500 ms lets a send already in progress finish; the count must then stay the
		// same over the next 500 ms.
		Thread.sleep(500);
		int after = device.getSentCodes().size();
		Thread.sleep(500);
		assertEquals(after, device.getSentCodes().size());
	}

	@Test
	public void learnedCodeIsSavedAsCommand() throws Exception {
		BroadlinkIrTarget tv = new BroadlinkIrTarget();
		tv.setId("tv");
		tv.setGateway("rm");
		DeviceStore.getInstance().addControl(tv);
		// The editor fills a new, empty SendIrPacket for "tv".
		LearnEditor editor = new LearnEditor(new SendIrPacket(tv));
		editor.setRepository(DeviceStore.getInstance());
		// the form as the command editor page lays it out
		FormBuilder form = new FormBuilder(new RelativeLayout(RuntimeEnvironment.getApplication()), 3);
		form.setColumnWidths(new int[] { 175, 350, 46 });
		editor.attach(form);
		editor.getIdEdit().setText("mute");

		// the phone's notification sound that tells the user the code was learned
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Gives the shadow media player a 200 ms entry for the notification sound, so playing it
		// after the code is learned has media to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), new ShadowMediaPlayer.MediaInfo(200, 0));

		// startLearning waits for the device, so it runs on its own thread, which is joined for at
		// most 10 s.
		Thread learning = new Thread(editor::startLearning);
		learning.start();
		// the device is put into learning mode, then a remote is pointed at it
		await("learning mode", () -> device.getRequests().stream().anyMatch(r -> r.length == 16 && r[0] == 0x03));
		// a Broadlink IR code: type 0x26, repeat 0, length, then the pulse lengths in 32.84 us units
		byte[] code = new byte[] { 0x26, 0x00, 0x12, 0x00, 0x00, 0x01, 0x27, (byte) 0x94, 0x12, 0x12, 0x12, 0x37, 0x12, 0x12, 0x12, 0x37,
				0x12, 0x12, 0x12, 0x37, 0x12, 0x00, 0x0d, 0x05 };
		device.pointRemoteAtLearner(code);
		learning.join(10000);

		SendIrPacket learned = editor.getCommand();
		// Again a prefix compare: the learned sequence must begin with the exact bytes the device
		// handed over.
		assertArrayEquals(code, Arrays.copyOf(learned.getIrSequence(), code.length));
		learned.setId("mute");
		tv.addCommand(learned);
		// After the id is set and the command added, looking up "mute" must return the same
		// sequence.
		assertArrayEquals(learned.getIrSequence(), ((SendIrPacket) tv.getCommand("mute")).getIrSequence());
	}

	@Test
	public void temperatureIsRead() throws Exception {
		device.setTemperature(23.4f);
		// start() must leave the gateway ready and the temperature read.
		gateway.start();
		assertTrue(gateway.isReady());
		// The same reading as a dynamic property string and as the gateway's float level.
		assertEquals("23.4", gateway.resolveProperty(new DynamicProperty(DynamicProperty.Source.Gateway, "rm", "temperature")));
		assertEquals(23.4f, gateway.getLevel(), 0.001f);
	}

	@Test
	public void framingRules() {
		// a request is the 0x38-byte header and the payload padded to AES blocks, with the
		// checksum over the whole packet at 0x20
		byte[] packet = new TemperatureOperation(gateway).getPayload();
		assertEquals(0x38 + 16, packet.length);
		assertEquals(0x6a, packet[0x26]);
		int sum = 0xbeaf;
		for (int i = 0; i < packet.length; i++) {
			if (i != 0x20 && i != 0x21) {
				sum = (sum + (packet[i] & 0xff)) & 0xffff;
			}
		}
		assertEquals(sum, (packet[0x20] & 0xff) | ((packet[0x21] & 0xff) << 8));
		// With a 20-byte code the payload part pads to 32 bytes, so 56 + 32 = 88.
		assertEquals(0x38 + 32, new IrCodeCommand(gateway, sendPacket(new byte[20])).getPayload().length);

		// a reply too short for the header is not decoded, and reads as 0 degrees
		TemperatureOperation shortReply = new TemperatureOperation(gateway);
		// Twenty bytes is shorter than the 0x38-byte header, so decoding fails.
		shortReply.setResponse(new byte[20]);
		assertTrue(shortReply.hasDecodeFailed());
		assertEquals(0.0f, shortReply.readTemperature(), 0.0f);
	}

	/**
	 * A packet holding the given code, on a target that is never registered; it is only used to
	 * size a payload.
	 */
	private static SendIrPacket sendPacket(byte[] code) {
		SendIrPacket packet = new SendIrPacket(new BroadlinkIrTarget());
		packet.setIrSequence(code);
		return packet;
	}
}
