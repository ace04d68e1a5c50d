/*
 * A list dialog whose OK writes the selected value's text into the EditText of the listener that
 * opened it, then closes through the base dialog.
 */
package ch.cec.ircontrol.mystrom;

import android.app.Activity;

import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;

class MacroPickerDialog extends ListSelectDialog {
	final MacroPickerClickListener listener;

	MacroPickerDialog(MacroPickerClickListener listener, Activity activity, String id, int width, int height) {
		super(activity, id, width, height);
		this.listener = listener;
	}

	@Override
	public void onOkClicked() {
		listener.text.setText(getSelectedValue().toString());
		super.onOkClicked();
	}
}
