package ch.cec.ircontrol.data;

import static ch.cec.ircontrol.data.DataImportTest.items;
import static ch.cec.ircontrol.data.DataImportTest.loadAndProcess;
import static ch.cec.ircontrol.data.DataImportTest.next;
import static ch.cec.ircontrol.data.DataImportTest.openDataTransfer;
import static ch.cec.ircontrol.data.DataImportTest.press;
import static ch.cec.ircontrol.data.DataImportTest.zip;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.NamedColors;
import devices.HueBridge;
import devices.ShadowWifiP2pStandIn;
import devices.UpnpMediaServer;

/**
 * An ipac's Hue bridge step: the bridge is searched for, picked and paired. A class of its own:
 * the setup the app has loaded outlives a test in this JVM, and this test needs its own loaded from
 * the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowWifiP2pStandIn.class)
public class HuePairingImportTest {

	@Test
	public void pairingTheFoundBridgeShowsItAndCompletesTheStep() throws Exception {
		// the bridge's SSDP answer and description come from a UPnP device with a bridge's name
		try (HueBridge bridge = new HueBridge(); UpnpMediaServer ssdp = new UpnpMediaServer("Philips hue (127.0.0.1)")) {
			File ipac = zip("IRControl.content.xml", items("<Header><Type>DATAINSTALL</Type><Version>1.0</Version>"
					+ "<Description>Lights</Description></Header><Data><Items>"
					+ "<Gateway type=\"Hue\" mode=\"new\"><id>hue</id><title>Your Hue Bridge</title></Gateway>"
					+ "</Items></Data>"),
					"device/Gateways.xml", items("<Gateway type=\"Hue\"><id>hue</id><port>" + bridge.getPort() + "</port></Gateway>"));
			DataTransferActivity transfer = openDataTransfer();
			UpnpGateway.setSearchAddress("127.0.0.1", ssdp.getSsdpPort());
			loadAndProcess(transfer, ipac);
			Activity page = next();

			press(page, "Search");
			DialogActivity wizard = DialogRun.open();
			ListView found = DialogRun.find(wizard.getWindow().getDecorView(), ListView.class).get(0);
			AppRun.waitFor(() -> found.getCount() > 0, 15000);
			DialogRun.tapRow(found, 0);
			press(wizard, "Ok");

			bridge.pressLinkButton();
			press(page, "pair");
			// once the bridge is paired the step is done: Finish is enabled and drawn so
			TextView finish = (TextView) AppRun.findByText(page.getWindow().getDecorView(), "Finish");
			AppRun.waitFor(() -> finish.getCurrentTextColor() == NamedColors.defaultColor, 10000);
			DialogActivity paired = DialogRun.open();
			assertNotNull(AppRun.texts(paired.getWindow().getDecorView()).toString(),
					DialogRun.text(paired.getWindow().getDecorView(), "Hue Bridge successfully paired"));
		}
	}
}
