/*
 * Form for a RadioControlAction with a device field and a command field. attach creates the fields
 * that reset, isValid and commit then use, and commit copies their text into the action after the
 * base editor's commit.
 */
package ch.cec.ircontrol.action;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.trial.R;

/**
 * Editor for a radio control action: the device id and the command it sends.
 */
public class SendCommandActionEditor extends ActionEditor {
	private RadioControlAction action;
	private EditText deviceField;
	private EditText commandField;

	public SendCommandActionEditor(RadioControlAction action) {
		super(action);
		this.action = action;
	}

	@Override
	public void attach(FormBuilder form) {
		form.addSimpleLabel("Device");
		deviceField = form.addEditText(FormBuilder.InputKind.id);
		form.setFocusStyle(deviceField, true);
		form.nextRow();
		form.addSimpleLabel("Command");
		commandField = form.addEditText(FormBuilder.InputKind.id);
		form.setFocusStyle(commandField, true);
		form.nextRow();
		super.attach(form);
	}

	@Override
	public boolean isValid() {
		// Both fields are required before the base editor's own checks run.
		if (deviceField.length() == 0 || commandField.length() == 0) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		deviceField.setText(action.getDevice());
		commandField.setText(action.getCommand());
	}

	@Override
	public void commit() {
		super.commit();
		// The text is stored as typed, without trimming.
		action.setDevice(deviceField.getText().toString());
		action.setCommand(commandField.getText().toString());
	}

	@Override
	public int getIconResource() {
		return R.drawable.transmit;
	}
}
