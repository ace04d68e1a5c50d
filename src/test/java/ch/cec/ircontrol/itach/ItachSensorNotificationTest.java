/*
 * Starts the whole app from saved gateway and device files and checks the sensor target's
 * notification flow. The target must subscribe to input notifications and then receive changed
 * inputs as state events without polling. The listener collects the door's state values, and the
 * simulated device pushes changes once the target has sent set_SENSORNOTIFY.
 */
package ch.cec.ircontrol.itach;

import static ch.cec.ircontrol.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.setup.controls.EditorRun;
import devices.ItachDevice;

/**
 * An iTach sensor target with a notify port and an interval, as its settings save it, started with
 * the app. A class of its own: the started app keeps the gateway and target in static stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ItachSensorNotificationTest {

	@Test
	public void changedInputsArriveAsStateEventsWithoutPolling() throws Exception {
		final List<Object> states = Collections.synchronizedList(new ArrayList<Object>());
		EventBus.addListener(new EventListener() {
			public void onEvent(Event event) {
				if ("door".equals(event.getSender()) && "state".equals(event.getProperty())) {
					states.add(event.getValue());
				}
			}
		});
		// Binding port 0 yields a free port; the socket is closed before that port is written into
		// the device settings.
		DatagramSocket free = new DatagramSocket(0);
		int notifyPort = free.getLocalPort();
		free.close();
		try (ItachDevice itach = new ItachDevice("SENSOR")) {
			itach.setNotifyGroup(ItachGateway.getDiscoveryGroup());
			EditorRun.savePage("");
			AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Gateway type=\"GCItach\"><id>itach</id><ip>127.0.0.1</ip><port>" + itach.getPort() + "</port></Gateway>\n</Items>\n");
			AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<Device type=\"GCItachSensor\">"
					+ "<id>door</id><gateway>itach</gateway><module>1</module><port>3</port><notifyport>" + notifyPort
					+ "</notifyport><interval>1000</interval></Device>\n</Items>\n");
			AppRun.start();
			// Polls until start-up has initialized the door target; the subscription is checked
			// right after.
			await("subscribed", () -> DeviceStore.getInstance().getControl("door", GcSensorTarget.class).isInitialized());
			// The subscription names connector 1:3, the notify port and the 1000 ms interval from
			// the saved settings.
			assertTrue(itach.getReceived().contains("set_SENSORNOTIFY,1:3," + notifyPort + ",1000"));

			itach.setInput("1:3", 1);
			await("state 1", () -> states.contains("1"));
			itach.setInput("1:3", 0);
			await("state 0", () -> states.contains("0"));
			// Notified values arrive as the strings 1 and 0, in the order the input changed.
			assertEquals("[1, 0]", states.toString());
			for (String line : itach.getReceived()) {
				// No getstate was ever sent, so both states came from notifications.
				assertFalse(line, line.startsWith("getstate"));
			}
		}
	}
}
