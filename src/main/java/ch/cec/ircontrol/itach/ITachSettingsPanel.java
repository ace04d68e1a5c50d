/*
 * Builds and reads an editor form for a GcSensorTarget. attach adds four numeric fields, with
 * module and port prefilled with 1, and reset copies the model's values into them. commit and
 * createTarget parse the fields back through apply, while isValid requires module and port text
 * before the superclass checks run. The notify port and interval may stay empty, and toInteger
 * turns an empty field into null. attach must run before the other methods, since they all read
 * the fields it creates.
 */
package ch.cec.ircontrol.itach;

import android.widget.EditText;

import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.FormBuilder;

/**
 * Form for a sensor target's iTach module and port, and the optional notify port and interval
 * (both empty turns notifications off).
 */
public class ITachSettingsPanel extends TargetEditor {

	private EditText moduleField;
	private EditText portField;
	private EditText notifyPortField;
	private EditText intervalField;

	public ITachSettingsPanel(GcSensorTarget target) {
		super(target);
	}

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);

		builder.addSimpleLabel("iTach Module");
		moduleField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(moduleField, true);
		// Default of 1 for a new target; reset overwrites it with the model's module.
		moduleField.setText("1");
		builder.nextRow();

		builder.addSimpleLabel("iTach Port");
		portField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(portField, true);
		portField.setText("1");
		builder.nextRow();

		builder.addSimpleLabel("Notify Port");
		notifyPortField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(notifyPortField, true);
		builder.nextRow();

		builder.addSimpleLabel("Interval");
		intervalField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(intervalField, true);
		builder.nextRow();
	}

	@Override
	public boolean isValid() {
		// Only module and port are required, and apply relies on this check, since
		// Integer.parseInt throws on empty text.
		if (moduleField.getText().length() == 0 || portField.getText().length() == 0)
			return false;
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		moduleField.setText(Integer.toString(getModel().getModule()));
		portField.setText(Integer.toString(getModel().getPort()));
		// A null notify port or interval shows as an empty field, so a commit without edits hands
		// null back through toInteger.
		notifyPortField.setText(getModel().getNotifyPort() == null ? "" : getModel().getNotifyPort().toString());
		intervalField.setText(getModel().getInterval() == null ? "" : getModel().getInterval().toString());
	}

	@Override
	public void commit() {
		super.commit();
		// Writes the edited values into the model after the superclass has committed its own
		// fields.
		apply(getModel());
	}

	@Override
	public GcSensorTarget createTarget() {
		GcSensorTarget target = new GcSensorTarget();
		target.setId(getIdText());
		// A new target takes the id typed into the form and the id of the editor's gateway; apply
		// then sets module, port and notify settings.
		target.setGateway(getGateway().getId());
		apply(target);
		return target;
	}

	private void apply(GcSensorTarget target) {
		target.setModule(Integer.parseInt(moduleField.getText().toString()));
		target.setPort(Integer.parseInt(portField.getText().toString()));
		// Both values go in one call, and each is null when its field is empty.
		target.setNotifyAndInterval(toInteger(notifyPortField), toInteger(intervalField));
	}

	private static Integer toInteger(EditText field) {
		String text = field.getText().toString();
		// Example: "" gives null and "30" gives 30; text that is not a number makes
		// Integer.valueOf throw NumberFormatException.
		return text.length() == 0 ? null : Integer.valueOf(text);
	}

	@Override
	public GcSensorTarget getModel() {
		// Casts the model held by the superclass to GcSensorTarget, the type the constructor
		// takes.
		return (GcSensorTarget) super.getModel();
	}
}
