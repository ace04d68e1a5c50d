package ch.cec.ircontrol.data;

import static ch.cec.ircontrol.data.DataImportTest.edit;
import static ch.cec.ircontrol.data.DataImportTest.items;
import static ch.cec.ircontrol.data.DataImportTest.load;
import static ch.cec.ircontrol.data.DataImportTest.next;
import static ch.cec.ircontrol.data.DataImportTest.openDataTransfer;
import static ch.cec.ircontrol.data.DataImportTest.zip;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.setup.SetupRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import devices.ShadowWifiP2pStandIn;

/**
 * Data Transfer's Edit page of an imported page, opened again from the Edit page of one of its
 * controls. A class of its own: it needs an app start of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowWifiP2pStandIn.class)
public class NestedEditImportTest {

	@Test
	public void backFromAControlsEditPageItsPagesOkIsOffForALinkToAMissingPage() throws Exception {
		File export = zip("IRControl.content.xml", items("<Header><Type>EXPORT</Type><Version>1.0</Version>"
				+ "<Description>Attic</Description></Header>"),
				"Pages.xml", items("<Page><name>Attic</name><file>Attic.xml</file><type>Normal</type></Page>"),
				"Attic.xml", items("<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight><type>Normal</type>"
						+ "<TextButton><text>Down</text><Action type=\"Page\"><file>Cellar.xml</file></Action></TextButton>"));
		DataTransferActivity transfer = openDataTransfer();
		View decor = transfer.getWindow().getDecorView();
		load(transfer, export);
		AppRun.waitFor(() -> transfer.importAdapter.getCount() > 0 && AppRun.findByText(decor, "Process").isEnabled(), 10000);
		Activity attic = edit(transfer, "Attic");
		View page = attic.getWindow().getDecorView();
		// the Controls title, then the button, whose edit page is left by Cancel
		DialogRun.tapRow(DialogRun.find(page, ListView.class).get(0), 1);
		AppRun.click(DialogRun.find(page, IconButton.class).get(1));
		SetupRun.tap(next(), "Cancel");
		// the page links to a page that neither the archive nor the setup holds
		assertFalse(AppRun.findByText(page, "Ok").isEnabled());
	}
}
