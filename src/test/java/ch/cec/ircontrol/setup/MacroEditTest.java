/*
 * Drives the Macros section end to end under Robolectric. Each test writes a Macros.xml fixture,
 * starts the app and the setup screen, and opens the macro editor through the list's add button.
 * It then reads the saved Macros.xml back from the files directory. Activities the app asks for
 * are built one at a time with SetupRun.next, so each step's activity must have been started
 * before the next one is requested. The recorder is a shared singleton, so it is stopped after
 * every test to keep a running recording from carrying into the next one.
 */
package ch.cec.ircontrol.setup;

import static ch.cec.ircontrol.setup.SetupRun.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Macros section: a macro put together from steps in the macro editor, and a macro recorded
 * from the buttons the user presses on a page, each saved to Macros.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MacroEditTest {

	@After
	public void stopRecording() {
		MacroRecorder.getInstance().stopRecording();
	}

	/** Taps the row of the shown list that shows this text. */
	private static void pick(Activity activity, String text) {
		// Every ListView under the decor view is searched, but the isShown check in the loop
		// condition skips a hidden list entirely, so a list that is not on screen never matches.
		for (ListView list : DialogRun.find(activity.getWindow().getDecorView(), ListView.class)) {
			for (int i = 0; list.isShown() && i < list.getCount(); i++) {
				// getView with a null convertView builds a new row view, so the check does not
				// depend on which rows are currently laid out.
				if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
					// Returns at the first match, so when a text appears more than once, the first
					// shown list and its earliest row win.
					DialogRun.tapRow(list, i);
					return;
				}
			}
		}
		throw new AssertionError(text + " not listed");
	}

	/** Opens the Macros section with the given macros saved, and taps the macro list's add button. */
	private static SetupActivity addMacro(String macros) throws Exception {
		// The given Macro entries are wrapped in an Items root; an empty string gives a file that
		// holds no macros.
		AppRun.writeFile("Macros.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n" + macros + "</Items>\n");
		AppRun.start();
		// setup() takes the activity through create, start and resume; idling the main looper
		// afterwards runs whatever the fragments posted while loading.
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tap(setup, "Macros");
		// macro list (edit, delete, add, help), then the scheduler list
		DialogRun.find(setup.getCurrentFragment().getView(), IconButton.class).get(2).performClick();
		return setup;
	}

	/**
	 * The file is read afresh on each call. An IOException, including the one for a file not
	 * written yet, yields an empty string, so the waitFor conditions simply stay false until the
	 * app has saved.
	 */
	private static String macrosXml() {
		try {
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Macros.xml");
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** The saved Macros.xml's entry of this macro. */
	private static String savedMacro(String id) throws Exception {
		String saved = macrosXml();
		// DOTALL lets .*? cross line breaks, and the lazy quantifier stops at the first closing
		// Macro tag, so only this macro's entry is captured even when others follow it. The id
		// goes into the pattern as is.
		Matcher macro = Pattern.compile("<Macro>\\s*<id>" + id + "</id>.*?</Macro>", Pattern.DOTALL).matcher(saved);
		// The whole file is the failure message, so a missing entry shows what was actually saved.
		assertTrue(saved, macro.find());
		return macro.group();
	}

	@Test
	public void macroIsPutTogetherFromStepsAndSaved() throws Exception {
		// An empty page is saved first so the step picker has a page to offer.
		EditorRun.savePage("");
		// Lights is saved beforehand so it can be chosen as the second step.
		addMacro("<Macro><id>Lights</id></Macro>\n");
		Activity editor = SetupRun.next();
		List<EditText> fields = DialogRun.find(editor.getWindow().getDecorView(), EditText.class);
		// The first EditText is taken to be the macro id field.
		fields.get(0).setText("Evening");

		// step 1: open the main page
		AppRun.click(DialogRun.find(editor.getWindow().getDecorView(), IconButton.class).get(3));
		Activity step = SetupRun.next();
		// The repository row is picked before its entry. pick looks only in shown lists, so the
		// entry is found in whichever list is visible after the first tap.
		pick(step, "Page Repository");
		pick(step, "Main");
		tap(step, "Ok");
		// step 2: run the macro Lights (the add button takes a second tap only after half a second)
		AppRun.click(DialogRun.find(editor.getWindow().getDecorView(), IconButton.class).get(3));
		step = SetupRun.next();
		pick(step, "Macro Repository");
		pick(step, "Lights");
		tap(step, "Ok");
		// Ok on the editor saves the macro. The saved file is polled below rather than read once.
		tap(editor, "Ok");

		// Polls for up to 5000 ms until the new id appears in the file.
		AppRun.waitFor(() -> macrosXml().contains("<id>Evening</id>"), 5000);
		String evening = savedMacro("Evening");
		int page = evening.indexOf("Main.xml");
		int lights = evening.indexOf("Lights");
		// This checks order: the page step's Main.xml must come before the Lights reference. For
		// example, page 40 and lights 90 pass. A missing Main.xml gives -1, and a missing Lights
		// gives -1, which is below page; both fail.
		assertTrue(evening, page > 0 && lights > page);
	}

	@Test
	public void buttonsPressedWhileRecordingBecomeTheMacrosSteps() throws Exception {
		// The page holds one Power text button whose IR action targets device tv with command
		// power; that action is what the recording should capture.
		EditorRun.savePage("<TextButton><x>40</x><y>200</y><width>300</width><height>80</height><text>Power</text>"
				+ "<size>28</size><Action type=\"IR\"><device>tv</device><command>power</command></Action></TextButton>\n");
		SetupActivity setup = addMacro("");
		Activity editor = SetupRun.next();
		DialogRun.find(editor.getWindow().getDecorView(), EditText.class).get(0).setText("Evening");
		// Record starts the shared recorder for this macro, and the assertion confirms it is
		// running before any button is pressed.
		tap(editor, "Record");
		assertTrue(MacroRecorder.getInstance().isRecording());

		// the user goes to the page and presses the button
		AppRun.findByText(MainActivity.getInstance().getView(), "Power").performClick();
		// Exactly one recorded action is expected; the wait covers the action reaching the
		// recorder after the click returns.
		AppRun.waitFor(() -> MacroRecorder.getInstance().getRecordedActions().length == 1, 5000);

		// the user leaves setup for the page, and opens setup again: the stop button in its title
		// ends the recording
		setup.finish();
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Every ShiftImageButton in the title layout is checked, and the one whose drawable was
		// created from rec_stop is clicked. If none matches, nothing is clicked and the wait below
		// runs out.
		for (ShiftImageButton button : DialogRun.find(setup.findViewById(R.id.titlelayout), ShiftImageButton.class)) {
			if (shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.rec_stop) {
				button.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Once recording has stopped, an activity has been started for the result; SetupRun.next
		// builds it, and its Ok saves the macro.
		AppRun.waitFor(() -> !MacroRecorder.getInstance().isRecording(), 8000);
		Activity recorded = SetupRun.next();
		tap(recorded, "Ok");
		AppRun.waitFor(() -> macrosXml().contains("<id>Evening</id>"), 5000);
		String evening = savedMacro("Evening");
		// The saved entry must hold the recorded IR command.
		assertTrue(evening, evening.contains("<command>power</command>"));
	}

	@Test
	public void okTurnsOnOnceTheMacroHasAnId() throws Exception {
		addMacro("");
		Activity editor = SetupRun.next();
		// Ok is located by its text and only its enabled state is checked; it is never clicked, so
		// nothing is saved in this test.
		View ok = AppRun.findByText(editor.getWindow().getDecorView(), "Ok");
		EditText id = SetupRun.fieldAfter(editor.getWindow().getDecorView(), "Macro ID");
		assertFalse(ok.isEnabled());

		id.setText("GoodNight");
		// The enabled state follows each change to the id field: a non-empty id enables Ok, and
		// clearing the field disables it again.
		assertTrue(ok.isEnabled());
		id.setText("");
		assertFalse(ok.isEnabled());
	}
}
