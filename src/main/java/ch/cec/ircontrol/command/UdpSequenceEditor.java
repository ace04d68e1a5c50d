/*
 * Extends the id form with the UDP text and a no-result checkbox. It keeps its own typed reference
 * to the UdpCommand so it can use that class's setters. commit writes into that command, while
 * getCommand builds a fresh UdpCommand from the form and leaves the edited one untouched.
 */
package ch.cec.ircontrol.command;

import android.widget.EditText;

import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;

/**
 * Editor of a UDP command: the text sent and whether no reply is awaited.
 */
public class UdpSequenceEditor extends CommandEditor {
	private UdpCommand command;
	private EditText textField;
	private CheckBox noResultBox;

	public UdpSequenceEditor(UdpCommand command) {
		super(command);
		this.command = command;
	}

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
		builder.addSimpleLabel("UDP Text");
		textField = builder.addEditText(FormBuilder.InputKind.text);
		builder.setFocusStyle(textField, true);
		builder.nextRow();
		builder.addSimpleLabel("No Result");
		noResultBox = builder.addCheckBoxInline();
		builder.nextRow();
	}

	@Override
	public boolean isValid() {
		return textField.length() != 0 && super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		textField.setText(command.getUdpText());
		noResultBox.setChecked(command.isNoResult());
	}

	@Override
	public void commit() {
		super.commit();
		command.setUdpText(textField.getText().toString());
		command.setNoResult(noResultBox.isChecked());
	}

	@Override
	public UdpCommand getCommand() {
		// Only device, id, UDP text and the flag are set on the new command; nothing else from the
		// edited command is carried over.
		UdpCommand cmd = new UdpCommand(command.getRemote());
		cmd.setId(getIdText());
		cmd.setUdpText(textField.getText().toString());
		cmd.setNoResult(noResultBox.isChecked());
		return cmd;
	}
}
