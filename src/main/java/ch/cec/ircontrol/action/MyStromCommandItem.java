/*
 * Editor for a MyStromAction2 that lets the user choose a device and one of its commands. The
 * device comes from setDevice, or getDevice looks it up lazily from the action's stored id; either
 * way it is cached in selectedDevice. The command lives in valueField, filled by reset,
 * setCommandText or the lookup dialog. commit copies both into the action, the device id only when
 * a device is known. In EditMode.create the command is shown read-only and valueField stays null,
 * so the field steps are skipped.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.mystrom.MyStromSwitch;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

public class MyStromCommandItem extends ActionEditor implements DeviceSelection {
	
	private EditText valueField ;
	/**
	 * Cached device, null until set or resolved by getDevice; the lookup dialog reads only this
	 * field.
	 */
	private Device2 selectedDevice ;
	private MyStromAction2 action ;

	public MyStromCommandItem(MyStromAction2 action) {
		super(action);
		this.action = action;
	}

	@Override
	public String getLabel(int column) {
		switch (column) {
			// Column 0 may be null when the action's device id is empty or cannot be resolved.
			case 0: return getDeviceName();
			case 1: return action.getCommand();
			default: return super.getLabel(column);
		}
	}

	@Override
	public void attach(FormBuilder form) {
		ImageButton button ;
		
		form.addSimpleLabel("Command");
		if (!EditMode.create.equals(getEditState())) {
			valueField = form.addEditText(InputKind.id);
			form.setFocusStyle(valueField, true);

			button = form.addLupeInline();
			form.nextRow();
			button.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View view) {
					Activity activity = IRControlApplication.getCurrentActivity();
					ListSelectDialog dialog = new ListSelectDialog(activity, "Select Command", 
							ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {
						@Override
						public void onOkClicked() {
							valueField.setText(getSelectedValue().toString());
							super.onOkClicked();
						};
					};
					dialog.show();
					// Without a device the dialog opens with no items.
					if (selectedDevice != null) {
						dialog.addItems(selectedDevice.getCommands());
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
		this.selectedDevice = device;
	}

	@Override
	public void setCommandText(String commandText) {
		if (valueField != null) {
			valueField.setText(commandText);
		}
	}

	@Override
	public boolean isValid() {
		if (valueField != null) {
			if (valueField.getText().length() == 0) {
				return false;
			}
		}
		return super.isValid();
	}
	
	@Override
	public void reset() {
		super.reset();
		if (valueField != null) {
			valueField.setText(action.getCommand());
		}
	}

	@Override
	public void commit() {
		super.commit();
		if (selectedDevice != null) {
			action.setDevice(selectedDevice.getId());
		}
		if (valueField != null) {
			action.setCommand(valueField.getText().toString());
		}
	}

	@Override
	public Device2 getDevice() {
		// Looks up only while nothing is cached and the stored id is non-empty; a failed lookup
		// leaves null and is retried on the next call.
		if (selectedDevice == null) {
			String deviceId = action.getDevice();
			if (!StringUtils.isEmpty(deviceId)) {
				selectedDevice = getDeviceStore().getControlById(deviceId);
			}
		}
		return selectedDevice;
	}

	@Override
	public Class<? extends Device2>[] getDeviceTypes() {
		// Only MyStromSwitch is returned as an allowed device type.
		return new Class[] {MyStromSwitch.class};
	}

	@Override
	public int getIconResource() {
		return R.drawable.metalic_power;
	}

	public String getDeviceName() {
		if (getDevice() != null) {
			return getDevice().getName();
		}
		return null;
	}

}
