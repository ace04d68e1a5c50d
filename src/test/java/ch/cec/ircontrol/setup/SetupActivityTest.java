/*
 * Exercises the setup screen under Robolectric: switching its three tabs, adding, copying and
 * deleting pages through the Pages section, closing a recreated editor once the static page stack
 * is empty, and the preview's text scaling on a portrait screen. Pages are seeded by writing
 * Pages.xml and the page files before AppRun.start. Results are checked both in SetupDataManager
 * and in the files under the app's files directory; saved returns null for a missing file so that
 * deletions can be asserted.
 */
package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.SetupRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.setup.activity.DataActivity;
import ch.cec.ircontrol.setup.activity.DataActivityFixPage;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The setup screen: its three sections, and adding a page through the Pages section as the user
 * does, saved to Pages.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SetupActivityTest {

	/**
	 * Starts the app and builds the setup activity; idling the main looper runs what it posted
	 * during setup, so its first fragment is in place on return.
	 */
	private static SetupActivity openSetup() throws Exception {
		EditorRun.savePage("");
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return setup;
	}

	@Test
	public void tabsSwitchBetweenDevicesPagesAndMacros() throws Exception {
		SetupActivity setup = openSetup();
		// Setup opens on the Devices & Targets tab.
		assertTrue(setup.getCurrentFragment() instanceof GatewaySetupFragment);
		// Each tab has its own help page, chosen by language: English for Devices & Targets and
		// Macros, German for Pages here.
		assertEquals("http://help.example/manual/devices-targets", setup.getHelpUrl("en"));

		tap(setup, "Pages");
		assertTrue(setup.getCurrentFragment() instanceof PageSetupFragment);
		assertEquals("http://help.example/handbuch/layoutseiten", setup.getHelpUrl("de"));

		tap(setup, "Macros");
		assertTrue(setup.getCurrentFragment() instanceof MacroSetupFragment);
		assertEquals("http://help.example/manual/macros/", setup.getHelpUrl("en"));
	}

	@Test
	public void addedPageIsSavedToPagesXmlButNotWithoutAName() throws Exception {
		SetupActivity setup = openSetup();
		tap(setup, "Pages");
		View pages = setup.getCurrentFragment().getView();
		// the page list's header buttons: edit, delete, add, help
		List<IconButton> buttons = DialogRun.find(pages, IconButton.class);
		// Index 2 is the add button; Robolectric records the editor's intent, and the test builds
		// the editor activity from it.
		buttons.get(2).performClick();
		Intent intent = shadowOf(setup).getNextStartedActivity();
		assertNotNull("the page editor was not opened", intent);
		DataActivityFixPage editor = Robolectric.buildActivity(DataActivityFixPage.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// name, id, base width, base height
		List<EditText> fields = DialogRun.find(editor.getWindow().getDecorView(), EditText.class);
		View ok = AppRun.findByText(editor.getWindow().getDecorView(), "Ok");
		fields.get(1).setText("Kitchen");
		// An id alone is not enough: Ok stays disabled until the name field is filled.
		assertFalse("a page without a name is accepted", ok.isEnabled());

		fields.get(0).setText("Kitchen Lights");
		assertTrue(ok.isEnabled());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The new page's setup is keyed by its id plus .xml, here Kitchen.xml; saveIfNeeded is
		// called so that Pages.xml is on disk before it is read.
		assertNotNull(SetupDataManager.getInstance().getSetup("Kitchen.xml"));
		SetupDataManager.getInstance().saveIfNeeded();
		String saved = new String(Files.readAllBytes(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pages.xml").toPath()), "UTF-8");
		assertTrue(saved, saved.contains("<file>Kitchen.xml</file>"));
		assertTrue(saved, saved.contains("Kitchen Lights"));
	}

	private static String saved(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	/** Opens the Pages list and waits for its two pages. */
	private static ListView openPageList(SetupActivity setup) throws Exception {
		tap(setup, "Pages");
		final ListView list = DialogRun.find(setup.getCurrentFragment().getView(), ListView.class).get(0);
		// The list fills asynchronously; waiting up to ten seconds for both seeded pages keeps the
		// row lookups from missing.
		AppRun.waitFor(() -> list.getCount() == 2, 10000);
		return list;
	}

	private static void selectPage(ListView list, String file) {
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by file name, not position, and a file that is not listed fails the
			// test with an AssertionError naming it.
			if (file.equals(((SetupPage2) list.getItemAtPosition(i)).getFileName())) {
				DialogRun.tapRow(list, i);
				return;
			}
		}
		throw new AssertionError(file + " not listed");
	}

	@Test
	public void copiedPageGetsTheSourcesContentAndADeletedPageIsGone() throws Exception {
		String kitchen = "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>1280</basePageWidth>"
				+ "<basePageHeight>800</basePageHeight><type>Normal</type>\n"
				+ "<Text><x>40</x><y>40</y><width>600</width><height>80</height><text>Kitchen</text></Text>\n</Items>\n";
		EditorRun.savePage("");
		AppRun.writeFile("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
				+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n"
				+ "<Page><name>Kitchen</name><file>Kitchen.xml</file><type>Normal</type>"
				+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n</Items>\n");
		AppRun.writeFile("Kitchen.xml", kitchen);
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		ListView list = openPageList(setup);
		View pages = setup.getCurrentFragment().getView();
		// the page list's header buttons: edit, delete, add, help, then the copy button
		List<IconButton> buttons = DialogRun.find(pages, IconButton.class);

		selectPage(list, "Kitchen.xml");
		// Index 4 is the copy button; it copies the selected row, Kitchen.xml.
		buttons.get(4).performClick();
		Intent intent = shadowOf(setup).getNextStartedActivity();
		assertNotNull("the copy page was not opened", intent);
		DataActivity copy = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// source page, name, id, base width, base height
		List<EditText> fields = DialogRun.find(copy.getWindow().getDecorView(), EditText.class);
		fields.get(1).setText("Kitchen Copy");
		// The id KitchenCopy becomes the file KitchenCopy.xml, which must hold the source page's
		// Text element.
		fields.get(2).setText("KitchenCopy");
		AppRun.findByText(copy.getWindow().getDecorView(), "Ok").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(SetupDataManager.getInstance().getSetup("KitchenCopy.xml"));
		String copied = saved("KitchenCopy.xml");
		assertTrue(copied, copied.contains("<text>Kitchen</text>"));

		selectPage(list, "Kitchen.xml");
		// Index 1 is delete; after Yes the page must be gone from the setup data, its file from
		// disk and its entry from Pages.xml, while the copy stays listed.
		buttons.get(1).performClick();
		DialogActivity question = DialogRun.open();
		DialogRun.text(question.getWindow().getDecorView(), "Yes").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SetupDataManager.getInstance().getSetup("Kitchen.xml"));
		assertNull(saved("Kitchen.xml"));
		String pagesXml = saved("Pages.xml");
		assertFalse(pagesXml, pagesXml.contains("<file>Kitchen.xml</file>"));
		assertTrue(pagesXml, pagesXml.contains("<file>KitchenCopy.xml</file>"));
	}

	@Test
	public void aSetupScreenRecreatedAfterTheAppWasRestartedCloses() throws Exception {
		openSetup();
		// a restarted app has no pages stacked, as the screen's saved state does not keep them
		java.lang.reflect.Field stack = DataActivity.class.getDeclaredField("pageStack");
		stack.setAccessible(true);
		((Stack<?>) stack.get(null)).clear();
		// Creating with a saved-state Bundle takes the restore path, and the activity must then
		// finish because no page is stacked to show.
		DataActivity restored = Robolectric.buildActivity(DataActivity.class).create(new Bundle()).get();
		assertTrue(restored.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
	public void previewOnAPortraitScreenScalesTextAsItsControls() throws Exception {
		EditorRun.savePage("");
		AppRun.writeFile("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
				+ "<basePageWidth>800</basePageWidth><basePageHeight>1280</basePageHeight></Page>\n"
				+ "<Page><name>Kitchen</name><file>Kitchen.xml</file><type>Normal</type>"
				+ "<basePageWidth>800</basePageWidth><basePageHeight>1280</basePageHeight></Page>\n</Items>\n");
		AppRun.writeFile("Kitchen.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>800</basePageWidth>"
				+ "<basePageHeight>1280</basePageHeight><type>Normal</type>\n"
				+ "<Text><x>40</x><y>40</y><width>600</width><height>80</height><text>Cooker</text><size>20</size></Text>\n</Items>\n");
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		ListView list = openPageList(setup);
		View pages = setup.getCurrentFragment().getView();
		selectPage(list, "Kitchen.xml");
		// The preview is drawn after the row is selected, so the test waits up to ten seconds for
		// the label Cooker to appear.
		AppRun.waitFor(() -> AppRun.findByText(pages, "Cooker") != null, 10000);

		TextView label = (TextView) AppRun.findByText(pages, "Cooker");
		// The expected size takes the stored size 20 times 1.5 and scales it by the shown width
		// over the stored width 600: a label shown 400 wide expects 20 * 1.5 * 400 / 600 = 20,
		// within 1.
		int width = ((RelativeLayout.LayoutParams) label.getLayoutParams()).width;
		// the text shrinks with the preview as the label's width does
		assertEquals(20 * 1.5f * width / 600, label.getTextSize(), 1f);
	}
}
