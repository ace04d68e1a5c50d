package ch.cec.ircontrol.data;

import static ch.cec.ircontrol.data.DataImportTest.edit;
import static ch.cec.ircontrol.data.DataImportTest.items;
import static ch.cec.ircontrol.data.DataImportTest.load;
import static ch.cec.ircontrol.data.DataImportTest.openDataTransfer;
import static ch.cec.ircontrol.data.DataImportTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.editor.RadioButton;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import devices.ShadowWifiP2pStandIn;

/**
 * Data Transfer's import of an archive whose page and macro clash with the setup's, taken under
 * another id through Change ID, and whose other clashing page is ignored. A class of its own: the
 * setup the app has loaded outlives a test in this JVM, and this test needs its own loaded from the
 * start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowWifiP2pStandIn.class)
public class ChangeIdImportTest {

	/** A page of the files folder or an archive with one button, as the page editor saves it. */
	private static String page(String button) {
		return items("<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight><type>Normal</type>" + button);
	}

	/**
	 * Ok on the Edit page shows the "Update dependencies ..." dialog while the references are
	 * updated.
	 */
	private static DialogActivity apply(DataTransferActivity transfer, Activity edit) throws Exception {
		View ok = AppRun.findByText(edit.getWindow().getDecorView(), "Ok");
		assertTrue(ok.isEnabled());
		ok.performClick();
		// Android brings the dialog up a moment later; by then the update has refreshed the list
		AtomicBoolean refreshed = new AtomicBoolean();
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onInvalidated() {
				refreshed.set(true);
			}
		};
		transfer.importAdapter.registerDataSetObserver(observer);
		AppRun.waitFor(refreshed::get, 10000);
		transfer.importAdapter.unregisterDataSetObserver(observer);
		shadowOf(Looper.getMainLooper()).idle();
		DialogActivity updating = Robolectric.buildActivity(DialogActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		assertNotNull(AppRun.findByText(updating.getWindow().getDecorView(), "Update dependencies ..."));
		return updating;
	}

	/**
	 * Change ID on the Edit page of this id: an id already taken keeps Ok off, the new id turns it
	 * on.
	 */
	private static DialogActivity changeId(DataTransferActivity transfer, String id, String takenId, String newId) throws Exception {
		Activity edit = edit(transfer, id);
		View form = edit.getWindow().getDecorView();
		// Overwrite, Change ID, Ignore
		DialogRun.find(form, RadioButton.class).get(1).performClick();
		assertEquals(id, SetupRun.fieldAfter(form, "Change ID").getText().toString());
		SetupRun.fieldAfter(form, "Change ID").setText(takenId);
		assertFalse(AppRun.findByText(form, "Ok").isEnabled());
		SetupRun.fieldAfter(form, "Change ID").setText(newId);
		return apply(transfer, edit);
	}

	@Test
	public void pageAndMacroImportedUnderAChangedIdStandBesideTheExistingOnes() throws Exception {
		AppRun.writeFile("Den.xml", page("<TextButton><text>Local den</text></TextButton>"));
		AppRun.writeFile("Garage.xml", page("<TextButton><text>Warm</text></TextButton>"));
		AppRun.writeFile("Macros.xml", items("<Macro><id>MovieNight</id></Macro>"));
		File export = zip("IRControl.content.xml", items("<Header><Type>EXPORT</Type><Version>1.0</Version>"
				+ "<Description>Den and attic</Description></Header>"),
				"Pages.xml", items("<Page><name>Den</name><file>Den.xml</file><type>Normal</type></Page>"
						+ "<Page><name>Garage</name><file>Garage.xml</file><type>Normal</type></Page>"
						+ "<Page><name>Attic</name><file>Attic.xml</file><type>Normal</type></Page>"),
				"Den.xml", page("<TextButton><text>Archive den</text></TextButton>"),
				"Garage.xml", page("<TextButton><text>Close door</text></TextButton>"),
				"Attic.xml", page("<TextButton><text>Down</text><Action type=\"Page\"><file>Den.xml</file></Action></TextButton>"
						+ "<ViewLink><view>Den.xml</view></ViewLink>"),
				"Macros.xml", items("<Macro><id>MovieNight</id><Action type=\"Page\"><file>Attic.xml</file></Action></Macro>"
						+ "<Macro><id>Sunrise</id><Action type=\"Page\"><file>Den.xml</file></Action>"
						+ "<Action type=\"Macro\"><id>MovieNight</id></Action></Macro>"));
		DataTransferActivity transfer = openDataTransfer("<Page><name>Den</name><file>Den.xml</file><type>Normal</type></Page>"
				+ "<Page><name>Garage</name><file>Garage.xml</file><type>Normal</type></Page>");
		View decor = transfer.getWindow().getDecorView();
		load(transfer, export);
		AppRun.waitFor(() -> transfer.importAdapter.getCount() > 0 && AppRun.findByText(decor, "Process").isEnabled(), 10000);

		Activity garage = edit(transfer, "Garage");
		// Overwrite, Change ID, Ignore
		DialogRun.find(garage.getWindow().getDecorView(), RadioButton.class).get(2).performClick();
		DialogActivity updating = apply(transfer, garage);
		AppRun.waitFor(updating::isFinishing, 10000);
		updating = changeId(transfer, "Den", "Garage", "Study");
		AppRun.waitFor(updating::isFinishing, 10000);
		updating = changeId(transfer, "MovieNight", "Sunrise", "FilmNight");
		AppRun.waitFor(updating::isFinishing, 10000);
		AppRun.findByText(decor, "Process").performClick();
		// the import ends by restarting the app
		AppRun.waitFor(transfer::isFinishing, 10000);

		// the app starts again on the imported setup
		AppRun.start();
		AppRun.waitFor(() -> DeviceStore.getInstance().isInitialized(), 20000);
		SetupDataManager setup = SetupDataManager.getInstance();
		assertNotNull(setup.getSetup("Study.xml"));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(read(new File(files, "Den.xml")).contains("Local den"));
		assertTrue(read(new File(files, "Study.xml")).contains("Archive den"));
		assertTrue(read(new File(files, "Garage.xml")).contains("Warm"));
		assertTrue(read(new File(files, "Attic.xml")).contains("<file>Study.xml</file>"));
		assertTrue(read(new File(files, "Attic.xml")).contains("<view>Study.xml</view>"));
		assertEquals(0, setup.getMacro("MovieNight").getActions().length);
		assertEquals("Attic.xml", ((PageAction) setup.getMacro("FilmNight").getActions()[0]).getFile());
		Action[] sunrise = setup.getMacro("Sunrise").getActions();
		assertEquals("Study.xml", ((PageAction) sunrise[0]).getFile());
		assertEquals("FilmNight", ((MacroAction) sunrise[1]).getId());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
