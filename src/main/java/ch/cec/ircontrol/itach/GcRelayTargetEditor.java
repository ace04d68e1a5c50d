/*
 * Edits a relay target's module and port as two numeric form fields added to the base descriptor
 * form. The fields exist only after attach, so isValid, reset, commit and createTarget all need
 * attach to run first. reset loads the model's values into the fields, while commit and
 * createTarget parse the field text back into integers.
 */
package ch.cec.ircontrol.itach;

import android.widget.EditText;

import ch.cec.ircontrol.device.DeviceDescriptorFactory;
import ch.cec.ircontrol.editor.FormBuilder;

public class GcRelayTargetEditor extends DeviceDescriptorFactory {

	private EditText moduleField;
	private EditText portField;

	public GcRelayTargetEditor(GcRelayTarget target) {
		super(target);
	}

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);

		builder.addSimpleLabel("iTach Module");
		moduleField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(moduleField, true);
		// These defaults are shown until reset runs, and they match the target's own field
		// defaults.
		moduleField.setText("1");
		builder.nextRow();

		builder.addSimpleLabel("iTach Port");
		portField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(portField, true);
		portField.setText("1");
		builder.nextRow();
	}

	@Override
	public boolean isValid() {
		// Empty text would make Integer.parseInt in commit or createTarget throw, so it is
		// rejected here.
		if (moduleField.getText().length() == 0 || portField.getText().length() == 0)
			return false;
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		moduleField.setText(Integer.toString(getModel().getModule()));
		portField.setText(Integer.toString(getModel().getPort()));
	}

	@Override
	public void commit() {
		super.commit();
		getModel().setModule(Integer.parseInt(moduleField.getText().toString()));
		getModel().setPort(Integer.parseInt(portField.getText().toString()));
	}

	@Override
	public GcRelayTarget createTarget() {
		GcRelayTarget target = new GcRelayTarget();
		target.setId(getIdText());
		target.setGateway(getGateway().getId());
		target.setModule(Integer.parseInt(moduleField.getText().toString()));
		target.setPort(Integer.parseInt(portField.getText().toString()));
		return target;
	}

	@Override
	public GcRelayTarget getModel() {
		return (GcRelayTarget) super.getModel();
	}
}
