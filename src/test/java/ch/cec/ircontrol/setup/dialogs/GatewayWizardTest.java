package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.SetupRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupActivity;
import ch.cec.ircontrol.setup.SetupRun;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gateway wizard: the gateways its detectors report, as it lists them and hands them on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GatewayWizardTest {

	// the iTach beacons the wizard listens for come to a free port on loopback
	@Before
	public void setUp() throws Exception {
		SetupRun.itachBeaconsOnLoopback();
	}

	@Test
	public void gatewaysFoundTogetherGetIdsOfTheirOwn() throws Exception {
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// as the data import's gateway step opens it
		GatewayWizard wizard = new GatewayWizard(setup, "Select your IR Transmitter") {
		};
		wizard.enableIrOnly();
		DialogActivity dialog = DialogRun.open();
		// two transmitters answer before the main looper runs what the wizard posted
		SetupRun.twoTransmittersAnswer();
		tap(dialog, "Ok");

		Set<String> ids = new HashSet<String>();
		for (BaseGateway2 gateway : wizard.getResult()) {
			if (gateway instanceof ItachGateway) {
				assertTrue("id used twice: " + gateway.getId(), ids.add(gateway.getId()));
			}
		}
		assertEquals(2, ids.size());
	}
}
