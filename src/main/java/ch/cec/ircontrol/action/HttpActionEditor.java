/*
 * Form editor for HttpAction, limited to HttpTarget devices. attach adds a command row: disabled
 * text in create mode, otherwise an editable field whose lookup button opens a CommandSelectDialog
 * for the current device. The key of the chosen command is copied into that field. reset refills
 * the field from the action, and commit writes the command and device back.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.HttpTarget;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.trial.R;

@Deprecated
public class HttpActionEditor extends ActionEditor implements DeviceSelection {

	private HttpAction action;
	private Device2 device;
	private EditText commandField;
	private ImageButton deviceButton;

	public HttpActionEditor(HttpAction action) {
		super(action);
		this.action = action;
		this.device = getDeviceStore().getControlById(action.getDevice());
	}

	@Override
	public String getLabel(int field) {
		if (field == 0) {
			// Field 0 is labelled with the device name, field 1 with the stored command.
			return getCommandName();
		}
		if (field  == 1) {
			return action.getCommand();
		}
		return super.getLabel(field);
	}

	@Override
	public void attach(final FormBuilder form) {
		form.addSimpleLabel("HTTP Command");
		// In create mode the command is shown read-only and commandField stays null.
		if (!EditMode.create.equals(this.getEditState())) {
			commandField = form.addEditText(FormBuilder.InputKind.id);
			form.setFocusStyle(commandField, true);
			deviceButton = form.addLupeInline();
			form.nextRow();
			deviceButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Activity activity = IRControlApplication.getCurrentActivity();
					CommandSelectDialog dialog = new CommandSelectDialog(activity) {
						@Override
						public void onOkClicked() {
							super.onOkClicked();
							// The key is written only after the dialog's own OK handling has run.
							commandField.setText(getSelectedCommand().getKey());
						}
					};
					dialog.setDeviceStore(getDeviceStore());
					// The dialog receives the device and loads its commands only when one is set.
					if (device != null) {
						dialog.setDevice(device);
					}
					dialog.show();
					if (device != null) {
						dialog.loadCommands(device.getId());
					}
				}
			});
		} else {
			form.addTextEdit(action.getCommand()).setEnabled(false);
			form.nextRow();
		}
		super.attach(form);
	}

	@Override
	public void setDevice(Device2 device) {
		this.device = device;
	}

	@Override
	public void setCommandText(String name) {
		// A null name leaves the current text unchanged.
		if (name != null) {
			commandField.setText(name);
		}
	}

	@Override
	public boolean isValid() {
		return super.isValid();
	}

	@Override
	public void reset() {
		// The editor's device is kept as it is. Only the command field is reloaded, and only from
		// a non-empty stored command.
		super.reset();
		if (action != null) {
			if (action.getCommand() != null && action.getCommand().length() > 0) {
				commandField.setText(action.getCommand());
			}
		}
	}

	@Override
	public void commit() {
		// The device and, when the field exists, the typed command text are saved to the action.
		super.commit();
		if (commandField != null) {
			action.setCommand(commandField.getText().toString());
		}
		if (device != null) {
			action.setDevice(device.getId());
		}
	}

	@Override
	public Device2 getDevice() {
		// Returns the device resolved at construction or set through setDevice, without retrying
		// the store.
		return device;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends Device2>[] getDeviceTypes() {
		return new Class[] { HttpTarget.class };
	}

	@Override
	public int getIconResource() {
		return R.drawable.internet;
	}

	public String getCommandName() {
		// Null when no device is set.
		return (device != null ? device.getName() : null);
	}

}
