/*
 * Edit form for a CodeCommand. attach creates two text fields, reset loads the command's codes
 * into them, isValid checks them, and commit or applyTo copies them back. attach must run first,
 * because the fields exist only after it; it does not fill them, so reset loads the current
 * values.
 */
package ch.cec.ircontrol.ircommand;

import android.widget.EditText;

import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.util.Marker;

public class CodeCommandEditor implements EditItem, Marker {

	private EditText codeInputA;

	private EditText codeInputB;

	private CodeCommand command;

	public CodeCommandEditor(CodeCommand command) {
		this.command = command;
	}

	@Override
	public void attach(FormBuilder form) {

		// Input A
		form.addSimpleLabel("Code A-P");
		codeInputA = form.addEditText(InputKind.uppercase);
		form.nextRow();
		form.setFocusStyle(codeInputA, true);

		// Input B
		form.addSimpleLabel("Code 1-16");
		codeInputB = form.addEditText(InputKind.number);
		form.nextRow();
		form.setFocusStyle(codeInputB, true);
	}

	@Override
	public EditMode getEditState() {
		// Returns null, and setEditState ignores its argument, so this editor holds no edit mode.
		return null;
	}

	/**
	 * Applies selected item settings to the given command.
	 */
	public void applyTo(CodeCommand command) {

		// Writes to the command passed in, which may differ from the one being edited, whereas
		// commit always writes to the edited one.
		command.setCodeA(codeInputA.getText().toString());
		command.setCodeB(codeInputB.getText().toString());

	}

	@Override
	public Object getModel() {
		return command;
	}

	@Override
	public boolean isValid() {

		// Requires exactly one character from A to P; lowercase letters or extra characters fail.
		if (!codeInputA.getText().toString().matches("[A-P]")) {
			return false;
		}
		if (codeInputB.getText().length() == 0) {
			return false;
		}
		// Accepts 0 to 16 inclusive; Integer.parseInt throws if the text is not a valid int.
		if (Integer.parseInt(codeInputB.getText().toString()) < 0 || Integer.parseInt(codeInputB.getText().toString()) > 16) {
			return false;
		}

		return true;

	}

	@Override
	public void reset() {

		codeInputA.setText(command.getCodeA());
		codeInputB.setText(command.getCodeB());

	}

	@Override
	public void commit() {

		command.setCodeA(codeInputA.getText().toString());
		command.setCodeB(codeInputB.getText().toString());

	}

	@Override
	public void setEditState(EditMode state) {

	}

}
