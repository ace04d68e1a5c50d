package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.dialogs.DialogRun;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Add Device page of Devices & Targets: the devices its scanners find, as it lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeviceSelectionTest {

	// the iTach beacons the page listens for come to a free port on loopback
	@Before
	public void setUp() throws Exception {
		SetupRun.itachBeaconsOnLoopback();
	}

	@Test
	public void devicesFoundTogetherGetIdsOfTheirOwn() throws Exception {
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the list's header buttons: edit, delete, add, help
		DialogRun.find(setup.getCurrentFragment().getView(), IconButton.class).get(2).performClick();
		Activity selection = SetupRun.next();
		// two transmitters answer before the main looper runs what the page posted
		SetupRun.twoTransmittersAnswer();

		ListView list = DialogRun.find(selection.getWindow().getDecorView(), ListView.class).get(0);
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++) {
			BaseGateway2 gateway = (BaseGateway2) list.getItemAtPosition(i);
			if (gateway instanceof ItachGateway) {
				assertTrue("id used twice: " + gateway.getId(), ids.add(gateway.getId()));
			}
		}
		assertEquals(2, ids.size());
	}
}
