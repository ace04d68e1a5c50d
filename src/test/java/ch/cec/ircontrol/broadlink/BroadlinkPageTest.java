/*
 * Starts the whole app with a saved page, gateway and device, and holds a timing button at once,
 * checking that the IR code repeats. The Broadlink device and the configuration files must be in
 * place before AppRun.start() reads them. The button is pressed and released by touch events 1.5 s
 * apart. More than one code must then reach the device within 3 s.
 */
package ch.cec.ircontrol.broadlink;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.setup.controls.EditorRun;
import devices.BroadlinkDevice;

/**
 * A Broadlink gateway and its target as their setup saves them, sent to from a button of the
 * started app's page. A class of its own: the app keeps its network state in static fields, so
 * the start here is the first of its JVM, as a user's start of the app is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BroadlinkPageTest {

	@Test
	public void holdingATimingButtonRightAfterTheStartRepeatsTheCode() throws Exception {
		// try-with-resources closes the device at the end, whether or not the await succeeds.
		try (BroadlinkDevice rm = new BroadlinkDevice()) {
			// Set before the app starts, so the app's first time sync already goes to this device.
			TimeSync.setDevicePort(rm.getPort());
			// A page with one button whose IR action has trigger "timing", for command "volumeup"
			// of device "tv".
			EditorRun.savePage("<TextButton><x>10</x><y>10</y><width>200</width><height>60</height><text>Volume +</text>"
					+ "<Action type=\"IR\" trigger=\"timing\"><device>tv</device><command>volumeup</command></Action></TextButton>\n");
			// Gateway "rm" points at the loopback device's port, which is only known after it has
			// opened.
			AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Gateway type=\"Broadlink\"><id>rm</id><ip>127.0.0.1</ip><port>" + rm.getPort() + "</port></Gateway>\n</Items>\n");
			// Device "tv" on gateway "rm", holding "volumeup" with the same CCF code as
			// BroadlinkGatewayTest.
			AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
					+ "<Device type=\"Broadlink\"><id>tv</id><gateway>rm</gateway><commands><command><id>volumeup</id>"
					+ "<ccf>0000 006D 0000 0002 0156 00AB 0016 05E0</ccf></command></commands></Device>\n</Items>\n");
			// Finds the button by its text in the view of the started app.
			View button = AppRun.findByText(AppRun.start().getView(), "Volume +");

			// held for 1.5 s as the first thing after the start
			long now = SystemClock.uptimeMillis();
			// Down and up share the same downTime; the up is dispatched 1.5 s later in real time,
			// at x 5 and y 5, inside the 200 by 60 button.
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			Thread.sleep(1500);
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
			// A single code would mean no repeat, so the test asks for more than one within 3 s.
			AppRun.await("repeated codes", () -> rm.getSentCodes().size() > 1, 3000);
		}
	}
}
