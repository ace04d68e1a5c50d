package ch.cec.ircontrol.data;

import static ch.cec.ircontrol.data.DataImportTest.items;
import static ch.cec.ircontrol.data.DataImportTest.loadAndProcess;
import static ch.cec.ircontrol.data.DataImportTest.next;
import static ch.cec.ircontrol.data.DataImportTest.openDataTransfer;
import static ch.cec.ircontrol.data.DataImportTest.zip;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.setup.activity.DataActivityFixPage;
import devices.ShadowWifiP2pStandIn;

/**
 * An ipac's gateway step in manual mode. A class of its own: it needs an app start of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowWifiP2pStandIn.class)
public class ManualGatewayImportTest {

	@Test
	public void aManualStepForAnHttpGatewayOpensTheInstallPage() throws Exception {
		// an HTTP gateway has no address to search for, so its step builds no Search button
		File ipac = zip("IRControl.content.xml", items("<Header><Type>DATAINSTALL</Type><Version>1.0</Version>"
				+ "<Description>Web box</Description></Header><Data><Items>"
				+ "<Gateway type=\"HTTPGateway\" mode=\"manual\"><id>web</id><title>Your web box</title></Gateway>"
				+ "</Items></Data>"),
				"device/Gateways.xml", items("<Gateway type=\"HTTPGateway\"><id>web</id></Gateway>"));
		DataTransferActivity transfer = openDataTransfer();
		loadAndProcess(transfer, ipac);
		Activity page = next();
		assertTrue(page instanceof DataActivityFixPage);
		assertNotNull(AppRun.findByText(page.getWindow().getDecorView(), "Your web box"));
	}
}
