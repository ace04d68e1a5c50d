/*
 * Edit form for a SelectorCommand with one numeric field. attach creates the field and fills it
 * from the command, isValid checks it, commit or applyTo writes it back, and reset reloads the
 * stored selector.
 */
package ch.cec.ircontrol.ircommand;

import android.widget.EditText;

import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.StringUtils;

public class SelectorCommandEditor implements EditItem, Marker {

	private EditText selectorInput;

	private SelectorCommand command;

	public SelectorCommandEditor(SelectorCommand command) {
		this.command = command;
	}

	@Override
	public void attach(FormBuilder form) {

		// Input
		form.addSimpleLabel("Selector");
		selectorInput = form.addEditText(InputKind.number);
		form.nextRow();
		form.setFocusStyle(selectorInput, true);

		// Unlike CodeCommandEditor, attach fills the field itself, so no reset is needed before
		// the first edit.
		selectorInput.setText(command.getSelector());

	}

	/**
	 * Applies selected item settings to the given command.
	 */
	public void applyTo(SelectorCommand command) {

		// Writes to the command passed in rather than the edited one.
		command.setSelector(selectorInput.getText().toString());

	}

	@Override
	public Object getModel() {
		return command;
	}

	@Override
	public boolean isValid() {

		if (selectorInput.getText().length() == 0) {
			return false;
		}
		// Runs before parseInt, so the line below only parses text StringUtils.isInteger has
		// accepted.
		if (!StringUtils.isInteger(selectorInput.getText().toString())) {
			return false;
		}
		// Allows 0 to 16777215 (0xFFFFFF), the values 24 bits can hold.
		if (Integer.parseInt(selectorInput.getText().toString()) < 0 || Integer.parseInt(selectorInput.getText().toString()) > 16777215) {
			return false;
		}

		return true;

	}

	@Override
	public void reset() {

		selectorInput.setText(command.getSelector());

	}

	@Override
	public void commit() {

		command.setSelector(selectorInput.getText().toString());

	}

	@Override
	public void setEditState(EditMode state) {

	}

	@Override
	public EditMode getEditState() {
		return null;
	}

}
