/*
 * Opens a macro picker for one EditText. A click shows a MacroPickerDialog and fills it with all
 * macros from the setup data, sorted by id, and the dialog writes the chosen macro into the field.
 */
package ch.cec.ircontrol.mystrom;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

class MacroPickerClickListener extends ThrottledClickListener {

	final EditText text;

	MacroPickerClickListener(MyStromButtonPanel event, EditText text) {
		this.text = text;
	}

	@Override
	public void onThrottledClick(View view) {
		Activity activity = IRControlApplication.getCurrentActivity();
		MacroPickerDialog picker = new MacroPickerDialog(this, activity, "Select Macro", ScreenLayout.applyScale(400), ScreenLayout.applyScale(135));
		picker.show();
		Macro[] values = SetupDataManager.getInstance().getMacros();
		// Ids are compared with String.compareTo, so the order is case-sensitive and upper-case
		// ids sort before lower-case ones.
		Arrays.sort(values, new Comparator<Macro>() {
			@Override
			public int compare(Macro x, Macro y) {
				return x.getId().compareTo(y.getId());
			}});
		picker.addItems(values);
	}
}
