/*
 * Builds a page in ScreenEditorActivity from the bundled Amplifier layout template and checks that
 * the saved buttons send the matching commands of an IR device. Setup writes a gateway, plus a
 * device file with POWER and VOLUME UP commands that Devices.xml includes. It also copies the
 * template from the base configuration into the app's files. The test then steps through the
 * Predefined Layouts wizard, choosing the template and the target in list dialogs, and waits for
 * the command matching page. Finally it saves and maps each TextButtonWidget's text to the device
 * and command of its IrAction.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The screen editor's predefined layouts: a page made from a layout template, its controls mapped
 * to the commands of an IR target, and saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LayoutTemplateTest {

	/**
	 * Finds the view that shows the text and climbs its parents until one has a click listener. It
	 * clicks that view and then runs the main looper, so the screen it opens is recorded.
	 */
	private static void tap(Activity activity, String text) {
		View view = AppRun.findByText(activity.getWindow().getDecorView(), text);
		assertNotNull(text + " not shown", view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		AppRun.click(view);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the dialog's list that shows this text, and the dialog's Ok. */
	private static void pickInDialog(String text) {
		DialogActivity dialog = DialogRun.open();
		// the privacy screen the launcher put on top is left aside
		while (AppRun.texts(dialog.getWindow().getDecorView()).contains("Privacy Policy")) {
			dialog = DialogRun.open();
		}
		// Only the first ListView in the dialog is searched.
		ListView list = DialogRun.find(dialog.getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row's view is created from the adapter to read its texts, and the first row
			// that contains the text is tapped.
			if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				DialogRun.tapRow(list, i);
				DialogRun.text(dialog.getWindow().getDecorView(), "Ok").performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no row of the list shows the text.
		throw new AssertionError(text + " not listed");
	}

	@Test
	public void pageFromATemplateGetsItsControlsMappedToTheTargetsCommands() throws Exception {
		EditorRun.savePage("");
		// an IR target whose commands have the names the user gave them
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Gateway type=\"IRTrans\"><id>irtrans</id><ip>127.0.0.1</ip><port>9</port></Gateway>\n</Items>\n");
		// Devices.xml only includes the device file, so the device's commands come from
		// Amp.irtrans.device.xml. Their ids are the names the buttons are matched to.
		AppRun.writeFile("device/Devices.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Include><file>device/Amp.irtrans.device.xml</file></Include>\n</Items>\n");
		AppRun.writeFile("device/Amp.irtrans.device.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Device type=\"IRTrans\"><id>amp</id><name>Amplifier</name><gateway>irtrans</gateway><commands>"
				+ "<command><id>POWER</id><ccf>0000 006D 0000 0002 0156 00AB 0016 05E0</ccf></command>"
				+ "<command><id>VOLUME UP</id><ccf>0000 006D 0000 0002 0156 00AB 0016 05E1</ccf></command>"
				+ "</commands></Device>\n</Items>\n");
		// the template, as the app's installation leaves it
		AppRun.writeFile("int/page/Amplifier.xml",
				new String(Files.readAllBytes(Paths.get("src/main/baseconfiguration/int/page/Amplifier.xml")), "UTF-8"));
		AppRun.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenEditorActivity.class);
		intent.putExtra("page", "Main.xml");
		// The editor opens Main.xml in PAGE mode.
		intent.putExtra("fragment", PageType.PAGE);
		ScreenEditorActivity editor = Robolectric.buildActivity(ScreenEditorActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		tap(editor, "Predefined Layouts");
		// SetupRun.next builds the wizard screen the tap asked for.
		Activity step = SetupRun.next();
		// The first combo box is opened so that its Layout Template entry can be tapped.
		DialogRun.find(step.getWindow().getDecorView(), ComboBox.class).get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(step, "Layout Template");
		// the template's and the target's lupes are the form's last two buttons
		List<ShiftImageButton> lupes = DialogRun.find(step.getWindow().getDecorView(), ShiftImageButton.class);
		// The second-to-last button opens the template list, and the last one opens the target
		// list.
		lupes.get(lupes.size() - 2).performClick();
		pickInDialog("Simple Amplifier");
		lupes.get(lupes.size() - 1).performClick();
		pickInDialog("Amplifier");
		tap(step, "Continue");
		final Activity matching = step;
		// The matching page is built in the background; its Command (Device) column header shows
		// that it is ready before Finish is tapped.
		AppRun.waitFor(() -> AppRun.texts(matching.getWindow().getDecorView()).contains("Command (Device)"), 10000);
		tap(step, "Finish");
		assertTrue(step.isFinishing());

		tap(editor, "Save");
		Map<String, String> commands = new HashMap<String, String>();
		// Reads the widgets from the saved page, keyed by the button text. If a button has several
		// IR actions, the last one is kept.
		for (Widget widget : EditorRun.savedWidgets()) {
			if (widget instanceof TextButtonWidget) {
				for (Action action : widget.getActionArray()) {
					if (action instanceof IrAction) {
						commands.put(((TextButtonWidget) widget).getText(), ((IrAction) action).getDevice() + "/" + ((IrAction) action).getCommand());
					}
				}
			}
		}
		// The template's power and volumeup buttons are matched by name to the commands, including
		// VOLUME UP with its space.
		assertEquals("amp/POWER", commands.get("power"));
		assertEquals("amp/VOLUME UP", commands.get("volumeup"));
	}
}
