/*
 * Checks IRTransGateway against the IrTransDevice fake: sending stored CCF codes, repeating while
 * a button is held, learning a code and reading the device name. setUp picks a free UDP port for
 * the app to listen on and hands it to both the fake and the gateway. It then opens the listener
 * with hasWarning, registers the gateway and starts its worker thread, and adds an IrTarget "tv"
 * that sends through the gateway. tearDown unregisters both and closes the fake.
 */
package ch.cec.ircontrol.gateway;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.RelativeLayout;

import java.net.DatagramSocket;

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
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.signal.IrTransSignal;
import devices.IrTransDevice;

@RunWith(RobolectricTestRunner.class)
public class IRTransGatewayTest {

	/**
	 * The sends helper counts only commands that exactly equal "sndccf " followed by this string.
	 */
	private static final String CCF = "0000 006D 0000 0002 0156 00AB 0016 05E0";

	private IrTransDevice device;
	private IRTransGateway gateway;
	private IrTarget tv;
	private int listenPort;

	@Before
	public void setUp() throws Exception {
		// Binding to port 0 and closing again yields a free port number.
		DatagramSocket free = new DatagramSocket(0);
		listenPort = free.getLocalPort();
		free.close();
		// The fake is given the port the app listens on, for its binary answers.
		device = new IrTransDevice(listenPort, "WIFI0001");
		// the gateway as the gateway editor commits it; the app listens on its own port for the
		// device's binary answers
		gateway = new IRTransGateway();
		gateway.setId("irtrans");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(device.getPort());
		gateway.setListenPort(listenPort);
		// the gateway's status check (as the gateway panel shows it) opens the listening port
		gateway.hasWarning();
		DeviceStore.getInstance().addGateway(gateway);
		gateway.startWorkerThread();
		tv = new IrTarget();
		tv.setId("tv");
		tv.setGateway("irtrans");
		DeviceStore.getInstance().addControl(tv);
	}

	@After
	public void tearDown() {
		gateway.stopWorkerThread();
		DeviceStore.getInstance().removeGateway(gateway);
		DeviceStore.getInstance().removeControl(tv);
		device.close();
	}

	/**
	 * Counts the times the power code was sent, however many other messages the fake received.
	 */
	private int sends() {
		int n = 0;
		for (String r : device.getReceived()) {
			if (r.equals("sndccf " + CCF)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void buttonSendsIrCodeAndRepeatsItWhileHeld() throws Exception {
		IrCommand power = new IrCommand(tv);
		power.setId("power");
		power.setCcf(CCF);
		tv.addCommand(power);

		new IrAction("tv", "power").doExecute();
		// A plain press sends the code exactly once.
		await("sndccf", () -> sends() == 1);

		IrAction held = new IrAction("tv", "power");
		// A timed action keeps sending while held, so the count rises to at least 4.
		held.makeTimed();
		held.doExecute();
		await("repeats", () -> sends() >= 4);
		// After setRepeating, the count must stay the same between two reads 400 ms apart, so the
		// held action has stopped sending.
		held.setRepeating();
		Thread.sleep(400);
		int after = sends();
		Thread.sleep(400);
		assertEquals(after, sends());
	}

	@Test
	public void learnedCodeIsSavedAsCommandAndAnalysed() throws Exception {
		// Mark and space durations in microseconds that the fake sends as if from a remote.
		int[] nec = new int[] { 9000, 4500, 560, 560, 560, 1690, 560, 560, 560, 40000 };
		// the command's own editor, laid out as the command editor page does
		LearnPage editor = (LearnPage) new IrCommand(tv).getEditItem();
		// The editor needs the repository for its learning to work.
		editor.setRepository(DeviceStore.getInstance());
		FormBuilder form = new FormBuilder(new RelativeLayout(RuntimeEnvironment.getApplication()), 3);
		// Column widths set as the command editor page does before attaching the form.
		form.setColumnWidths(new int[] { 175, 350, 46 });
		editor.attach(form);
		// the phone's notification sound that tells the user the code was learned
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Registers the notification sound with the shadow media player (200 ms duration, no
		// preparation delay), so it can play when learning finishes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), new ShadowMediaPlayer.MediaInfo(200, 0));

		// Learning blocks until the code arrives, so it runs on its own thread while the test
		// feeds the fake.
		Thread learning = new Thread(editor::startLearning);
		learning.start();
		// Waits until the fake receives the "binary:7" message before the code is sent.
		await("learner", () -> device.getReceived().contains("binary:7"));
		// the remote is pointed at the IRTrans once the app waits for the code
		Thread.sleep(200);
		device.pointRemoteAtLearner(nec);
		// Waits up to 10 seconds for learning to return.
		learning.join(10000);

		IrCommand learned = editor.getCommand();
		assertEquals((byte) 0xF2, learned.getIrSequence()[0]);
		learned.setId("learned");
		tv.addCommand(learned);
		// Adding the command and reading it back from the target keeps the learned sequence
		// unchanged.
		assertArrayEquals(learned.getIrSequence(), ((IrCommand) tv.getCommand("learned")).getIrSequence());

		// the learned code reads back as the timings the remote sent (in steps of 8 us)
		int[] timings = new IrTransSignal("tv", "learned", learned.getIrSequence()).getTimings();
		assertEquals(nec.length, timings.length);
		for (int i = 0; i < nec.length; i++) {
			// Each timing comes back rounded down to a multiple of 8 us: 1690 reads as 1688 (211 *
			// 8), while 9000, 560 and 40000 are already multiples of 8 and come back unchanged.
			assertEquals(nec[i] / 8 * 8, timings[i]);
		}
	}

	@Test
	public void startReadsTheDeviceName() throws Exception {
		gateway.start();
		// start reads the device information asynchronously, and the address stays null until it
		// arrives.
		await("device info", () -> gateway.getAddress() != null);
		// The address includes the serial "WIFI0001" given to the fake.
		assertEquals("IRTrans WiFi WIFI0001", gateway.getAddress());
		assertTrue(device.getReceived().contains("binary:8"));
	}
}
