/*
 * Form for editing a SerialTarget. attach builds the fields with defaults, reset loads the model's
 * values into them, isValid checks the entered text, and commit or createTarget parse the fields
 * into the existing model or a new target. attach must run first, because every other method uses
 * the fields it creates.
 */
package ch.cec.ircontrol.itach;

import android.widget.EditText;

import java.util.Arrays;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.util.StringUtils;

public class SerialTargetEditor extends TargetEditor {

	private EditText moduleField;
	private EditText portField;
	private EditText baudField;
	private ComboBox flowControlBox;
	private ComboBox parityBox;
	private ComboBox stopBitsBox;
	private EditText serialPortField;

	/**
	 * Must stay in ascending order, because isValid looks values up with Arrays.binarySearch.
	 */
	private int[] baudRates = new int[] { 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

	public SerialTargetEditor(final SerialTarget serialTarget) {
		super(serialTarget);
	}

	/**
	 * @see ch.cec.ircontrol.device.TargetEditor#attach(ch.cec.ircontrol.editor.FormBuilder)
	 */
	@Override
	public void attach(final FormBuilder builder) {
		super.attach(builder);

		builder.addSimpleLabel("iTach Module");
		this.moduleField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(this.moduleField, true);
		// Defaults shown for a new target; reset overwrites them for an existing one. Baud has no
		// default, so isValid fails until a value is typed.
		this.moduleField.setText("1");
		builder.nextRow();

		builder.addSimpleLabel("iTach Port");
		this.portField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(this.portField, true);
		this.portField.setText("1");
		builder.nextRow();

		builder.addSimpleLabel("Baud");
		this.baudField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(this.baudField, true);
		builder.nextRow();

		builder.addSimpleLabel("Flowcontrol/Duplex");
		this.flowControlBox = builder.addComboBoxInline();
		builder.setFocusStyle(this.flowControlBox, true);
		// Each box lists its enum's values(). isValid does not check the box selections.
		this.flowControlBox.setInput(SerialTarget.FlowControl.values());
		builder.nextRow();

		builder.addSimpleLabel("Parity");
		this.parityBox = builder.addComboBoxInline();
		builder.setFocusStyle(this.parityBox, true);
		this.parityBox.setInput(SerialTarget.Parity.values());
		builder.nextRow();

		builder.addSimpleLabel("Stopbits");
		this.stopBitsBox = builder.addComboBoxInline();
		builder.setFocusStyle(this.stopBitsBox, true);
		this.stopBitsBox.setInput(SerialTarget.StopBits.values());
		builder.nextRow();

		builder.addSimpleLabel("Network Port");
		this.serialPortField = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(this.serialPortField, true);
		this.serialPortField.setText(Integer.toString(4999));
		builder.nextRow();
	}

	/**
	 * @see ch.cec.ircontrol.device.TargetEditor#isValid()
	 */
	@Override
	public boolean isValid() {
		// Empty module or port text fails before any parsing happens.
		if (this.moduleField.getText().length() == 0
				|| this.portField.getText().length() == 0) {
			return false;
		}
		
		if (!StringUtils.isInteger(this.moduleField.getText().toString())
				|| !StringUtils.isInteger(this.portField.getText().toString())) {
			return false;
		}
		
		if (this.baudField.getText().length() == 0) {
			return false;
		}
		
		// The baud field accepts only digits; a value too large for int is rejected before
		// parseInt.
		if (!StringUtils.isInteger(this.baudField.getText().toString())) {
			return false;
		}
		final int val = Integer.parseInt(this.baudField.getText().toString());
		// Only exact table entries pass. 9600 is found at index 5 and is accepted, while 9601
		// gives a negative result and is rejected.
		if (Arrays.binarySearch(this.baudRates, val) < 0) {
			return false;
		}
		
		// The network port only has to be an integer; no range is checked.
		if (this.serialPortField.getText().length() == 0 || !StringUtils.isInteger(this.serialPortField.getText().toString())) {
			return false;
		}
		
		// The field checks here run before the superclass's own checks.
		return super.isValid();
	}
	
	/**
	 * @see ch.cec.ircontrol.device.TargetEditor#reset()
	 */
	@Override
	public void reset() {
		super.reset();

		// Copies the model's values into the fields, replacing the defaults set in attach.
		this.moduleField.setText(Integer.toString(getModel().getModule()));
		this.portField.setText(Integer.toString(getModel().getPort()));
		this.baudField.setText(Integer.toString(getModel().getBaud()));
		this.flowControlBox.setSelectedItem(getModel().getFlowControl());
		this.parityBox.setSelectedItem(getModel().getParity());
		this.stopBitsBox.setSelectedItem(getModel().getStopBits());
		this.serialPortField.setText(Integer.toString(getModel().getSerialPort()));
	}

	/**
	 * @see ch.cec.ircontrol.device.TargetEditor#commit()
	 */
	@Override
	public void commit() {
		super.commit();

		// parseInt throws NumberFormatException on text that isValid would reject, so these fields
		// are expected to have passed isValid. The same holds in createTarget.
		getModel().setModule(Integer.parseInt(this.moduleField.getText().toString()));
		getModel().setPort(Integer.parseInt(this.portField.getText().toString()));
		getModel().setBaud(Integer.parseInt(this.baudField.getText().toString()));
		// These casts rely on attach having filled each box with its own enum's values.
		getModel().setFlowControl((SerialTarget.FlowControl) this.flowControlBox.getSelectedItem());
		getModel().setParity((SerialTarget.Parity) this.parityBox.getSelectedItem());
		getModel().setStopBits((SerialTarget.StopBits) this.stopBitsBox.getSelectedItem());
		getModel().setSerialPort(Integer.parseInt(this.serialPortField.getText().toString()));
	}

	/**
	 * @see ch.cec.ircontrol.device.TargetEditor#createTarget()
	 */
	@Override
	public Device2 createTarget() {
		// Builds a new target directly from the fields, taking the id from the id text and the
		// gateway from the editor; it does not go through commit.
		final SerialTarget result = new SerialTarget();
		result.setId(getIdText());
		result.setGateway(getGateway().getId());
		result.setModule(Integer.parseInt(this.moduleField.getText().toString()));
		result.setPort(Integer.parseInt(this.portField.getText().toString()));
		result.setBaud(Integer.parseInt(this.baudField.getText().toString()));
		result.setFlowControl((SerialTarget.FlowControl) this.flowControlBox.getSelectedItem());
		result.setParity((SerialTarget.Parity) this.parityBox.getSelectedItem());
		result.setStopBits((SerialTarget.StopBits) this.stopBitsBox.getSelectedItem());
		result.setSerialPort(Integer.parseInt(this.serialPortField.getText().toString()));
		return result;
	}

	/**
	 * @see ch.cec.ircontrol.device.TargetEditor#getModel()
	 */
	@Override
	public SerialTarget getModel() {
		// The constructor hands a SerialTarget to the superclass, and this cast relies on that.
		return (SerialTarget) super.getModel();
	}

}
