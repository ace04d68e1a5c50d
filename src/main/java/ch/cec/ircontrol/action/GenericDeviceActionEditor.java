/*
 * Form editor for GenericDeviceAction. The constructor resolves the action's device id through the
 * DeviceStore. attach builds a command row and a parameter row. In create mode the command row is
 * disabled text; otherwise it is an editable field with a lookup button that opens a sorted
 * command list. reset loads the device, command and context into the form, and commit writes them
 * back, skipping any field that was never created.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.HttpTarget;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.itach.GcRelayTarget;
import ch.cec.ircontrol.itach.GcSensorTarget;
import ch.cec.ircontrol.itach.SerialTarget;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public class GenericDeviceActionEditor extends ActionEditor implements DeviceSelection {

	private GenericDeviceAction action;
	private Device2 device;
	private EditText commandField;
	private EditText parameterField;

	public GenericDeviceActionEditor(GenericDeviceAction action) {
		super(action);
		this.action = action;
		this.device = getDeviceStore().getControlById(action.getDevice());
	}

	@Override
	public String getLabel(int field) {
		// Field 0 is labelled with the device name and field 1 with the stored command; other
		// fields fall back to the base editor.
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
		form.addSimpleLabel("Command");
		// In create mode commandField stays null, so isValid, reset, commit and setCommandText
		// check it before use.
		if (!EditMode.create.equals(this.getEditState())) {
			commandField = form.addEditText(FormBuilder.InputKind.id);
			form.setFocusStyle(commandField, true);
			ImageButton commandSelectionButton = form.addLupeInline();
			form.nextRow();
			commandSelectionButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Activity activity = IRControlApplication.getCurrentActivity();
					ListSelectDialog dialog = new ListSelectDialog(activity, "Select Command", ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {

						@Override
						public void onOkClicked() {
							// The selected list item's toString text becomes the command.
							commandField.setText(getSelectedValue().toString());
							super.onOkClicked();
						}
						
					};
					dialog.show();
					// The dialog is shown first and filled afterwards, so without a device it
					// stays empty.
					if (device != null) {
						Command[] commands = device.getCommands();
						// Commands are sorted by getKey to give a stable list. This sorts the
						// array that getCommands returned.
						Arrays.sort(commands, new Comparator<Command>() {
							@Override
							public int compare(Command o1, Command o2) {
								return o1.getKey().compareTo(o2.getKey());
							}
						});
						dialog.addItems(commands);
					}
				}
			});
		} else {
			form.addTextEdit(action.getCommand()).setEnabled(false);
			form.nextRow();
		}
		form.addSimpleLabel("Parameter");
		// This field is bound to the action's context: reset fills it from getContext and commit
		// stores it with setContext.
		parameterField = form.addEditText(FormBuilder.InputKind.text);
		form.nextRow();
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
			// An empty command makes the form invalid. In create mode there is no field, so only
			// the base checks apply.
			if (commandField.getText().length() == 0){
				return false;
			}
		}
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		// Re-resolving here drops any device picked through setDevice since the last commit.
		this.device = getDeviceStore().getControlById(action.getDevice());
		if (commandField != null) {
			commandField.setText(action.getCommand());
		}
		if (parameterField != null) {
			parameterField.setText(action.getContext());
		}
	}

	@Override
	public void commit() {
		super.commit();
		// A null device leaves the action's stored device id unchanged.
		if (device != null) {
			action.setDevice(device.getId());
		}
		if (commandField != null) {
			action.setCommand(commandField.getText().toString());
		}
		if (parameterField != null) {
			action.setContext(parameterField.getText().toString());
		}
	}

	@Override
	public Device2 getDevice() {
		// While the field is null, each call retries the store, so a device missing at
		// construction can still be found later.
		if (device == null) {
			device = getDeviceStore().getControlById(action.getDevice());
		}
		return device;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends Device2>[] getDeviceTypes() {
		// Device classes this editor accepts. A raw array with the unchecked suppression is used
		// because Java cannot create arrays of a parameterized Class type.
		return new Class[] { SerialTarget.class, GcRelayTarget.class, HttpTarget.class, TcpDevice.class, GcSensorTarget.class, UdpDevice.class };
	}

	@Override
	public int getIconResource() {
		// The icon comes from the device's gateway; with no device or no matching gateway, the
		// warning icon is used.
		Device2 dev2 = getDevice();
		if (dev2 != null) {
			BaseGateway2 gw = getDeviceStore().findGateway(dev2.getGateway());
			if (gw != null) {
				return gw.getIconResource();
			}
		}
		return R.drawable.warning;
	}

	public String getCommandName() {
		return getDevice() != null ? getDevice().getName() : null;
	}

}
