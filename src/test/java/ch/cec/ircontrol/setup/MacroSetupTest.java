/*
 * Opens the Macros section's scheduler under Robolectric and fills in its add page as a user
 * would, checking when Ok is enabled and what reaches MacroTasks.xml. addTask writes a Macros.xml
 * holding the macro Evening, opens setup, switches to Macros and presses the scheduler's add
 * button. It returns the task editor built from the started intent. shownFields then lets each
 * test index only the fields that the chosen schedule type makes visible.
 */
package ch.cec.ircontrol.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.macro.MacroType;
import ch.cec.ircontrol.setup.activity.DataActivity;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Macros section's scheduler: a macro gets a daily schedule, saved to MacroTasks.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MacroSetupTest {

	private static List<EditText> shownFields(Activity activity) {
		List<EditText> result = new ArrayList<EditText>();
		for (EditText field : DialogRun.find(activity.getWindow().getDecorView(), EditText.class)) {
			// Hidden fields are left out, so indices follow what the current type shows: daily
			// gives macro id, date and time, while temperature adds an end time, a sensor, the
			// limits and a poll interval.
			if (field.getVisibility() == View.VISIBLE) {
				result.add(field);
			}
		}
		return result;
	}

	/** Starts the app with the macro Evening saved and opens the scheduler's add page. */
	private static DataActivity addTask() throws Exception {
		AppRun.writeFile("Macros.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Macro><id>Evening</id></Macro>\n</Items>\n");
		AppRun.start();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AppRun.findByText(setup.getWindow().getDecorView(), "Macros").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View macros = setup.getCurrentFragment().getView();
		// macro list (edit, delete, add, help), then the scheduler list (edit, delete, add, help)
		DialogRun.find(macros, IconButton.class).get(6).performClick();
		Intent intent = shadowOf(setup).getNextStartedActivity();
		assertNotNull("the task editor was not opened", intent);
		DataActivity editor = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	@Test
	public void macroGetsADailyScheduleButNotWithoutAMacroId() throws Exception {
		EditorRun.savePage("");
		DataActivity editor = addTask();

		ComboBox type = DialogRun.find(editor.getWindow().getDecorView(), ComboBox.class).get(0);
		// Choosing the type changes which fields are visible, so the looper is idled before
		// shownFields reads them.
		type.setSelectedItem(MacroType.daily);
		shadowOf(Looper.getMainLooper()).idle();
		// macro id, date, time
		List<EditText> fields = shownFields(editor);
		fields.get(2).setText("07:30");
		View ok = AppRun.findByText(editor.getWindow().getDecorView(), "Ok");
		// With a time but no macro id, Ok stays disabled; typing Evening enables it.
		assertFalse("a schedule without a macro is accepted", ok.isEnabled());
		fields.get(0).setText("Evening");
		assertTrue(ok.isEnabled());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MacroTasks.xml");
		// The file is awaited for up to ten seconds, since it may appear only after the click
		// returns.
		AppRun.waitFor(() -> file.exists(), 10000);
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(saved, saved.contains("<macro>Evening</macro>"));
		assertTrue(saved, saved.contains("<type>daily</type>"));
		Matcher time = Pattern.compile("<time>(\\d+)</time>").matcher(saved);
		assertTrue(saved, time.find());
		Calendar at = Calendar.getInstance();
		// The time is stored as epoch milliseconds; read back in the default time zone it must
		// give hour 7 and minute 30, the typed 07:30.
		at.setTimeInMillis(Long.parseLong(time.group(1)));
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
	}

	@Test
	public void aTemperatureScheduleIsNotAcceptedWithAnEmptyEndTimeOrAMalformedTemperature() throws Exception {
		EditorRun.savePage("");
		// a Broadlink gateway is the sensor that offers the temperature type
		AppRun.writeFile("device/Gateways.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Gateway type=\"Broadlink\"><id>rm</id><ip>127.0.0.1</ip></Gateway>\n</Items>\n");
		DataActivity editor = addTask();

		// schedule type, time limitation
		List<ComboBox> combos = DialogRun.find(editor.getWindow().getDecorView(), ComboBox.class);
		// The second combo is the time limitation; daily there adds a from and a to time, and the
		// to time, index 3, is left empty at first.
		combos.get(0).setSelectedItem(MacroType.temperature);
		combos.get(1).setSelectedItem(MacroType.daily);
		shadowOf(Looper.getMainLooper()).idle();
		// macro id, date, time from, time to, sensor, lower, higher, poll interval
		List<EditText> fields = shownFields(editor);
		fields.get(0).setText("Evening");
		fields.get(2).setText("07:30");
		// Field 4, the sensor, takes rm, the id of the Broadlink gateway written above; field 5 is
		// the lower limit 19.5 and field 7 the poll interval 5, while the higher limit stays
		// empty.
		fields.get(4).setText("rm");
		fields.get(5).setText("19.5");
		fields.get(7).setText("5");
		View ok = AppRun.findByText(editor.getWindow().getDecorView(), "Ok");
		assertFalse("a time limitation without its end time is accepted", ok.isEnabled());
		fields.get(3).setText("22:00");
		assertTrue(ok.isEnabled());
		// 19.5. has a second point and disables Ok again, though 19.5 was accepted.
		fields.get(5).setText("19.5.");
		assertFalse("a malformed temperature is accepted", ok.isEnabled());
	}
}
