/*
 * Runs the iTach gateway end to end against a simulated device on loopback. A target is registered
 * in DeviceStore and an action runs through the gateway's worker thread. The test then checks the
 * lines the simulated device logged and the events published on EventBus. Each test that uses the
 * gateway must call connect first, since it creates the device and gateway that count, tearDown
 * and the actions rely on. setUp points discovery at a free loopback port and registers the
 * listener that fills events.
 */
package ch.cec.ircontrol.itach;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.RelativeLayout;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.ItachBroadcast;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import devices.ItachDevice;

@RunWith(RobolectricTestRunner.class)
public class ItachGatewayTest {

	private ItachDevice device;
	private ItachGateway gateway;
	/**
	 * Synchronized because the listener appends to it while eventValue reads it; eventValue also
	 * holds its lock while iterating.
	 */
	private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	private final EventListener listener = new EventListener() {
		public void onEvent(Event event) {
			events.add(event);
		}
	};

	@Before
	public void setUp() throws Exception {
		// the beacons are received on loopback, never on a multicast group
		DatagramSocket free = new DatagramSocket(0);
		ItachGateway.setDiscoveryAddress("127.0.0.1", free.getLocalPort());
		// The probe socket is closed only after its port is handed on, so that discovery can bind
		// that port itself.
		free.close();
		EventBus.addListener(listener);
	}

	/** The gateway as the gateway editor commits it: id, address and port of the device. */
	private void connect(String moduleType) throws Exception {
		device = new ItachDevice(moduleType);
		gateway = new ItachGateway();
		gateway.setId("itach");
		gateway.setConfiguredIp("127.0.0.1");
		gateway.setPort(device.getPort());
		// Registered under the id itach, which every target's setGateway names, so that actions
		// can find this gateway.
		DeviceStore.getInstance().addGateway(gateway);
		// as DeviceStore.initializeGateway does when the app starts
		gateway.start();
		gateway.startWorkerThread();
	}

	@After
	public void tearDown() throws Exception {
		EventBus.removeListener(listener);
		if (gateway != null) {
			// The worker is stopped before the gateway leaves the store and the device closes, so
			// no queued job is left running against a closed device.
			gateway.stopWorkerThread();
			DeviceStore.getInstance().removeGateway(gateway);
		}
		if (device != null) {
			device.close();
		}
	}

	/**
	 * Counts the lines the simulated device has logged that start with prefix.
	 */
	private int count(String prefix) {
		int n = 0;
		for (String line : device.getReceived()) {
			if (line.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Scans from the end, so the newest matching event wins and earlier values for the same
	 * property are hidden. Returns null if none has arrived yet.
	 */
	private Object eventValue(String sender, String property) {
		synchronized (events) {
			for (int i = events.size() - 1; i >= 0; i--) {
				Event e = events.get(i);
				if (sender.equals(e.getSender()) && property.equals(e.getProperty())) {
					return e.getValue();
				}
			}
		}
		return null;
	}

	@Test
	public void buttonSendsIrCodeAndRepeatsItWhileHeld() throws Exception {
		connect("IR");
		GcItachTarget tv = new GcItachTarget();
		tv.setId("tv");
		tv.setGateway("itach");
		IrSequenceCommand power = new IrSequenceCommand(tv);
		power.setId("power");
		power.setSequence("38000,1,1,342,171,21,64,21,1520");
		tv.addCommand(power);
		DeviceStore.getInstance().addControl(tv);

		new IrAction("tv", "power").doExecute();
		// No port is set on this target, and the code goes to connector 1:1.
		await("sendir", () -> count("sendir,1:1,") == 1);
		String sent = device.getReceived().get(device.getReceived().size() - 1);
		assertTrue(sent, sent.endsWith(",38000,1,1,342,171,21,64,21,1520"));

		IrAction held = new IrAction("tv", "power");
		// makeTimed makes this a held send; the await below sees it go out at least three times
		// while held.
		held.makeTimed();
		held.doExecute();
		// while held, the code goes out again and again, each time with a repeat count of 5
		await("repeats", () -> count("sendir,1:1,0,38000,5,1,") >= 3);
		// After setRepeating the held send ends with exactly one stopir for the same connector.
		held.setRepeating();
		await("stopir", () -> count("stopir,1:1") == 1);
		// Besides the IR lines, the gateway also sent getdevices to the device.
		assertTrue(device.getReceived().contains("getdevices"));
	}

	@Test
	public void relayIsSwitchedAndItsStateRead() throws Exception {
		connect("RELAY");
		GcRelayTarget relay = new GcRelayTarget();
		relay.setId("lamp");
		relay.setGateway("itach");
		relay.setPort(2);
		DeviceStore.getInstance().addControl(relay);

		new GenericDeviceAction("lamp", "on").doExecute();
		// The on action becomes setstate with value 1 on connector 1:2, and the gateway then
		// publishes state 1 for lamp as an Integer.
		await("setstate", () -> device.getReceived().contains("setstate,1:2,1"));
		await("on event", () -> Integer.valueOf(1).equals(eventValue("lamp", "state")));

		// Cleared so that the state event awaited next comes from the getstate reply and not from
		// the earlier on event.
		events.clear();
		new GenericDeviceAction("lamp", "state").doExecute();
		await("getstate", () -> device.getReceived().contains("getstate,1:2"));
		await("state event", () -> eventValue("lamp", "state") != null);
		assertEquals(1, eventValue("lamp", "state"));
	}

	@Test
	public void sensorStateIsRead() throws Exception {
		connect("SENSOR");
		// The input is set before the query, so the getstate reply carries 1.
		device.setInput("1:3", 1);
		GcSensorTarget door = new GcSensorTarget();
		door.setId("door");
		door.setGateway("itach");
		door.setPort(3);
		DeviceStore.getInstance().addControl(door);

		new GenericDeviceAction("door", "state").doExecute();
		await("state event", () -> eventValue("door", "state") != null);
		assertEquals(1, eventValue("door", "state"));
	}

	@Test
	public void serialStringIsSentAndTheReplyBecomesAnEvent() throws Exception {
		connect("SERIAL");
		// The simulated serial device answers only the exact text PWR? followed by a carriage
		// return; any other text gets no reply.
		device.setSerialDevice(text -> text.equals("PWR?\r") ? "PWR=ON" : null);
		SerialTarget projector = new SerialTarget();
		projector.setId("projector");
		projector.setGateway("itach");
		projector.setSerialPort(device.getSerialPort());
		projector.setBaud(9600);
		projector.setFlowControl(SerialTarget.FlowControl.values()[0]);
		projector.setParity(SerialTarget.Parity.values()[0]);
		projector.setStopBits(SerialTarget.StopBits.values()[0]);
		SequenceCommand query = new SequenceCommand(projector);
		query.setId("power");
		// The backslash-r is two characters in the stored sequence, and the device only answers if
		// it goes out as a carriage return.
		query.setSequence("PWR?\\r");
		ch.cec.ircontrol.command.ResponseHandler handler = query.newResponseHandler();
		handler.setParameter("power");
		// The group captures ON from PWR=ON, and #value makes that capture the value of the power
		// event.
		handler.setExpression("PWR=(.*)");
		handler.setValue("#value");
		query.setResponseHandlers(new ch.cec.ircontrol.command.ResponseHandler[] { handler });
		projector.addCommand(query);
		DeviceStore.getInstance().addControl(projector);

		new GenericDeviceAction("projector", "power").doExecute();
		await("serial reply event", () -> eventValue("projector", "power") != null);
		assertEquals("ON", eventValue("projector", "power"));
		// The last line the device logged is the port setup carrying the baud rate.
		assertTrue(device.getReceived().get(device.getReceived().size() - 1).startsWith("set_SERIAL,1:1,9600,"));
	}

	@Test
	public void learnedCodeIsSavedAsCommand() throws Exception {
		connect("IR");
		GcItachTarget tv = new GcItachTarget();
		tv.setId("tv");
		tv.setGateway("itach");
		DeviceStore.getInstance().addControl(tv);
		IrSequenceCommand command = new IrSequenceCommand(tv);
		IrLearnEditor editor = new IrLearnEditor(command);
		editor.setRepository(DeviceStore.getInstance());
		// the form as the command editor page lays it out
		FormBuilder form = new FormBuilder(new RelativeLayout(RuntimeEnvironment.getApplication()), 3);
		form.setColumnWidths(new int[] { 175, 350, 46 });
		editor.attach(form);
		editor.getIdEdit().setText("mute");
		// the phone's notification sound that tells the user the code was learned
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Registers a 200 ms length for the notification sound; without media info for a source
		// the shadow media player has nothing to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), new ShadowMediaPlayer.MediaInfo(200, 0));

		// startLearning waits for a code, so it runs on its own thread while the test plays the
		// remote into the learner.
		Thread learning = new Thread(editor::startLearning);
		learning.start();
		await("learner", () -> device.getReceived().contains("get_IRL"));
		device.pointRemoteAtLearner("38000,1,1,342,171,21,64,21,1520");
		// Waits at most 10 seconds for learning to finish before the command is read.
		learning.join(10000);

		IrSequenceCommand learned = editor.getCommand();
		assertEquals("mute", learned.getId());
		assertEquals("38000,1,1,342,171,21,64,21,1520", learned.getSequence());
		tv.addCommand(learned);
		assertEquals("38000,1,1,342,171,21,64,21,1520", ((IrSequenceCommand) tv.getCommand("mute")).getSequence());
		// The learner was switched off again after the code was taken.
		assertTrue(device.getReceived().contains("stop_IRL"));
	}

	@Test
	public void discoveryListenerReceivesTheBeacon() throws Exception {
		device = new ItachDevice("IR");
		final List<BroadcastData> found = Collections.synchronizedList(new ArrayList<BroadcastData>());
		ItachBroadcast discovery = new ItachBroadcast();
		discovery.setListener(new Sink() {
			public void write(Object data) {
				found.add((BroadcastData) data);
			}
		});
		discovery.startOnce();
		// Beacons are resent every 200 ms for up to 10 seconds, since the first ones can go out
		// before the listener is bound.
		long end = System.currentTimeMillis() + 10000;
		while (found.isEmpty() && System.currentTimeMillis() < end) {
			device.sendBeacon(ItachGateway.getDiscoveryPort(), "000C1E123456", "iTachIP2IR");
			Thread.sleep(200);
		}
		discovery.stop();
		// The beacon's bare hex MAC comes back in lowercase with colons.
		assertEquals("00:0c:1e:12:34:56", found.get(0).getMac());
		ItachGateway created = (ItachGateway) discovery.createDevice(found.get(0));
		// The gateway created from the beacon is named after the model found for the label
		// iTachIP2IR.
		assertEquals(GlobalCacheModel.IP2IR.toString(), created.getName());
	}
}
