/*
 * Drives the screen editor the way a user would, for the control tests. savePage must run first:
 * it clears the setup and device stores and writes the files the app reads at start, with Main.xml
 * holding the caller's items. openEditor then starts the app on that page, and control picks the
 * page's control. formPages builds and fills the control's form, and commitAndSave writes the form
 * back and saves the page. savedWidgets reads the saved page back from the file.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.widget.Widget;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the screen editor on a saved page as the page setup's edit button does, and builds a
 * control's form as the control editor does (test support).
 */
public class EditorRun {

	/** Saves Main.xml holding the given items, with the files a user's earlier runs left. */
	public static void savePage(String items) throws Exception {
		// the stores start empty, as after the app's shutdown, and read these files
		SetupDataManager.getInstance().reset();
		DeviceStore.getInstance().reset();
		// Gateways.xml and Devices.xml start with no items, so a test that needs a gateway
		// rewrites Gateways.xml after this call and before openEditor.
		AppRun.writeFile("IRControl.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("Pages.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
				+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n</Items>\n");
		// The items string goes unchanged between the page header and the closing tag, so it must
		// hold whole elements; the 1280 by 800 size matches the Pages.xml entry.
		AppRun.writeFile("Main.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>1280</basePageWidth>"
				+ "<basePageHeight>800</basePageHeight><type>Normal</type>\n" + items + "</Items>\n");
		// Stores the running app's version under Version, so the stored version and the running
		// one are equal when the app starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putFloat("Version", Float.parseFloat(IRControlApplication.getVersion())).commit();
	}

	/** Starts the app and opens the screen editor on Main.xml; waits until the page's controls are shown. */
	public static ScreenEditorActivity openEditor(final Class<? extends ScreenControl> type) {
		AppRun.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenEditorActivity.class);
		intent.putExtra("page", "Main.xml");
		intent.putExtra("fragment", PageType.PAGE);
		// setup() takes the activity through create, start and resume.
		final ScreenEditorActivity editor = Robolectric.buildActivity(ScreenEditorActivity.class, intent).setup().get();
		// The page's controls appear after the activity is set up, so this polls for up to 10000
		// ms for one of the given type.
		AppRun.waitFor(() -> control(editor, type) != null, 10000);
		return editor;
	}

	/** The control of the page (not of the palette) of this type, or null. */
	public static <T extends ScreenControl> T control(ScreenEditorActivity editor, Class<T> type) {
		List<T> controls = DialogRun.find(editor.getWindow().getDecorView(), type);
		for (T control : controls) {
			// Palette controls are in add mode, and a page control also has the widget it edits.
			// The first match in tree order is returned.
			if (!control.isAddMode() && control.getWidget() != null) {
				return control;
			}
		}
		return null;
	}

	/** The control's three form pages (identity, appearance, measurement), filled from its widget. */
	public static RelativeLayout[] formPages(ScreenControl control) {
		RelativeLayout[] pages = new RelativeLayout[3];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new RelativeLayout(control.getContext());
			// Each page gets its own FormBuilder and its own attach call, in page order. The pages
			// are only built here and are never added to the editor's window.
			FormBuilder form = new FormBuilder(pages[i], 3);
			form.setExtraHeight(i);
			control.attach(form);
		}
		// reset runs after all three attach calls, so every page's fields exist before they are
		// filled from the widget.
		control.reset();
		return pages;
	}

	/**
	 * Commits the control's form as the control editor's OK does (the page is marked changed) and
	 * presses the screen editor's Save.
	 */
	public static void commitAndSave(ScreenEditorActivity editor, ScreenControl control) {
		control.commit();
		// The page section is marked dirty after commit, as the control editor's OK does, and only
		// then is the button labelled Save clicked.
		editor.getPage().getSection(PageType.PAGE).markDirty();
		AppRun.findByText(editor.getWindow().getDecorView(), "Save").performClick();
	}

	/** The widgets of the saved Main.xml as the app's page builder reads them back. */
	public static Widget[] savedWidgets() {
		// A new PageBuilder reads the file on each call, so polling callers see the file as it is
		// on disk at that moment.
		PageBuilder builder = new PageBuilder("Main.xml");
		builder.build(null, null);
		return builder.getWidgets();
	}
}
