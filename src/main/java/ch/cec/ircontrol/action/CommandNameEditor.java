/*
 * Form for a CommandAction with three text fields. attach must run first, because it creates the
 * fields that reset, isValid and commit use. reset loads the action's name, parameter and value
 * into the fields, and commit writes them back after the base editor has committed its part.
 */
package ch.cec.ircontrol.action;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.trial.R;

/**
 * Editor of a command action: the command name, the property it fires and the value.
 */
public class CommandNameEditor extends ActionEditor {
	private CommandAction action;
	private EditText nameField;
	private EditText paramField;
	private EditText valueField;

	public CommandNameEditor(CommandAction action) {
		super(action);
		this.action = action;
	}

	@Override
	public void attach(FormBuilder form) {
		form.addSimpleLabel("Command");
		nameField = form.addEditText(FormBuilder.InputKind.id);
		form.setFocusStyle(nameField, true);
		form.nextRow();
		form.addSimpleLabel("Parameter");
		paramField = form.addEditText(FormBuilder.InputKind.text);
		form.nextRow();
		form.addSimpleLabel("Value");
		valueField = form.addEditText(FormBuilder.InputKind.text);
		form.nextRow();
		super.attach(form);
	}

	@Override
	public boolean isValid() {
		// Only the command name is required; the parameter and the value may stay empty.
		return nameField.length() != 0 && super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		nameField.setText(action.getName());
		paramField.setText(action.getParam());
		valueField.setText(action.getValue());
	}

	@Override
	public void commit() {
		super.commit();
		action.setName(nameField.getText().toString());
		// An empty field stores "" as the first parameter, so an empty <param></param> element is
		// still written.
		action.setParam(paramField.getText().toString());
		// An empty value becomes null, so no <value> element is written.
		action.setValue(valueField.length() == 0 ? null : valueField.getText().toString());
	}

	@Override
	public int getIconResource() {
		return R.drawable.system_run;
	}
}
