/*
 * Form editor for IrAction, limited to infrared-capable device classes. The constructor resolves
 * the action's device id. attach builds a command row whose lookup button opens a
 * CommandSelectDialog for the current device. reset and commit move the device and command between
 * the action and the form. In create mode only a disabled text field is shown, so commandField
 * stays null and every method using it checks for that first.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irdroid.IrDroidTarget;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.tuya.EachenDevice;
import ch.cec.ircontrol.tuya.PearlDevice;
import ch.cec.ircontrol.tuya.SmartLifeIrDevice;

public class IrActionEditor extends ActionEditor implements DeviceSelection {

	private IrAction action;
	private Device2 device;
	private EditText commandField;
	private ImageButton deviceButton;

	public IrActionEditor(IrAction action) {
		super(action);
		this.action = action;
		this.device = getDeviceStore().getControlById(action.getDevice());
	}

	@Override
	public String getLabel(int field) {
		if (field == 0) {
			return getCommandName();
		}
		if (field  == 1) {
			return action.getCommand();
		}
		return super.getLabel(field);
	}

	@Override
	public void attach(final FormBuilder form) {
		form.addSimpleLabel("IR Command");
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
							// The chosen command's key is written into the field after the
							// dialog's own OK handling.
							commandField.setText(getSelectedCommand().getKey());
						}
						
					};
					dialog.setDeviceStore(getDeviceStore());
					// With no device, the dialog opens with neither a device nor commands.
					if (device != null) {
						dialog.setDevice(device);
					}
					dialog.show();
					// Commands are loaded only when a device is set.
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
		if (commandField != null) {
			commandField.setText(name);
		}
	}

	@Override
	public boolean isValid() {
		if (commandField != null) {
			// An empty command field makes the form invalid before the base checks run.
			if (commandField.getText().length() == 0){
				return false;
			}
		}
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		// The device is re-resolved from the action, which drops any device picked through
		// setDevice since the last commit.
		this.device = getDeviceStore().getControlById(action.getDevice());
		if (commandField != null) {
			// An empty or missing stored command leaves the field's existing text.
			if (action.getCommand() != null && action.getCommand().length() > 0) {
				commandField.setText(action.getCommand());
			}
		}
	}

	@Override
	public void commit() {
		super.commit();
		// A null device keeps the action's stored device id.
		if (device != null) {
			action.setDevice(device.getId());
		}
		// An empty field does not overwrite the stored command, so a command cannot be cleared
		// through this editor.
		if ((commandField != null) && (commandField.getText() != null) && (commandField.getText().length() > 0)) {
			action.setCommand(commandField.getText().toString());
		}
	}

	@Override
	public Device2 getDevice() {
		return device;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends Device2>[] getDeviceTypes() {
		// Device classes this editor accepts. The raw array needs the unchecked suppression
		// because Java cannot create arrays of a parameterized Class type.
		return new Class[] { IrTarget.class, SonyTarget.class, BroadlinkIrTarget.class, HarmonyDevice.class, IrDroidTarget.class, IRBlasterDevice.class, GcItachTarget.class,  PearlDevice.class, EachenDevice.class, SmartLifeIrDevice.class};
	}

	@Override
	public int getIconResource() {
		return R.drawable.send;
	}

	public String getCommandName() {
		// Label for field 0; null when no device is selected.
		return (device != null ? device.getName() : null);
	}
}
