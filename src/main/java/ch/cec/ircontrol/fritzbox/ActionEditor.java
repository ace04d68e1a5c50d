/*
 * Edits a CommandRequest action in a form with a command row and a value row, plus what the base
 * editor adds. The command is typed or chosen in a command dialog, except in create mode, where it
 * is shown read-only from the action. Each command change looks up the device's PropertyBuilder
 * for that key. Its enabled flag decides whether the value field is editable and whether isValid
 * demands a value. reset copies the action into the fields, and commit writes non-empty fields
 * back along with the device id.
 */
package ch.cec.ircontrol.fritzbox;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.trial.R;

public class ActionEditor extends ch.cec.ircontrol.action.ActionEditor implements DeviceSelection{

	/**
	 * Set by setDevice or lazily by getDevice from the action's device id; updateValueField reads
	 * this field directly, so it sees null until one of those has run.
	 */
	private Device2 device;
	/**
	 * Cached PropertyBuilder for the current command key; it is re-fetched only when the key
	 * changes and a device is set, and stays null until then.
	 */
	private PropertyBuilder deviceAction; // to validate value
	private CommandRequest fritzAction;
	
	private EditText commandField;
	private ImageButton browseButton;
	private EditText valueField;


	public ActionEditor(Action action) {
		super(action);
		fritzAction = (CommandRequest)action;
	}
	
	private void updateValueField(FormBuilder builder, String command){
		// Looks the key up again only when it differs from the cached one, e.g. typing "Off"
		// fetches "O", "Of", then "Off" in turn.
		if (deviceAction == null || !deviceAction.getKey().equals(command)){
			if (device != null){
				deviceAction = (PropertyBuilder)device.getCommand(command);
			}
		}
		
		
		// No builder, or a disabled one, means the command takes no value, so the field is
		// disabled and cleared; commit then leaves the stored value unchanged.
		if (deviceAction == null || !deviceAction.isEnabled()){
			valueField.setEnabled(false);
			builder.setFocusStyle(valueField, false);
			valueField.setText("");
		}
		else {
			valueField.setEnabled(true);
			builder.setFocusStyle(valueField, true);
		}
		
	}

	/**
	 * Index 0 is the device name, which is null without a device, and 1 is the stored command;
	 * other indices go to the base editor.
	 */
	public String getLabel(int i) {
		switch (i) {
			case 0: return getCommandName();
			case 1: return fritzAction.getCommand(); 
		}
		return super.getLabel(i);
	}
	
	public void attach(final FormBuilder builder){
		builder.addSimpleLabel("Command");
		// commandField is created only outside create mode; isValid, reset, commit and
		// setCommandText all check it for null.
		if (!EditMode.create.equals(super.getEditState())){
			commandField = builder.addEditText(InputKind.id);
			builder.setFocusStyle(commandField, true);
			browseButton = builder.addLupeInline();
			builder.nextRow();
			// Choosing OK in the dialog writes the selected key into commandField, which fires the
			// text watcher below.
			browseButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					final Activity activity = IRControlApplication.getCurrentActivity();
					CommandSelectDialog dialog = new CommandSelectDialog(activity){

						@Override
						public void onOkClicked() {
							super.onOkClicked();
							commandField.setText(getSelectedCommand().getKey());
							
						}
						
					};
					dialog.setDeviceStore(getDeviceStore());
					if (getDevice() != null){
						dialog.setDevice(getDevice());
					}
					dialog.show();
					// getDevice at the dialog setup has already resolved the field when possible,
					// so commands load after show() for that id.
					if (device != null){
						dialog.loadCommands(device.getId());
					}
				}
			});
			commandField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void afterTextChanged(Editable s){
					// Runs on every edit, including setText from reset, the dialog or
					// setCommandText. valueField is created later in attach, so it must exist
					// before any such text change.
					updateValueField(builder, commandField.getText().toString());
				}
			});
		}
		else {
			EditText temp = builder.addTextEdit(fritzAction.getCommand());
			temp.setEnabled(false);
			builder.nextRow();
		}
		
		builder.addSimpleLabel("Value");
		// Starts disabled; only updateValueField enables it.
		valueField = builder.addEditText(InputKind.text);
		valueField.setEnabled(false);
		builder.nextRow();
		// Create mode registers no watcher, so the value field state is set once here from the
		// action's command.
		if (EditMode.create.equals(super.getEditState())){
			updateValueField(builder, fritzAction.getCommand());
		}

		super.attach(builder);
		
	}
	
	public void setDevice(Device2 device){
		this.device = device;
	}

	public void setCommandText(String text) {
		if (commandField != null){
			commandField.setText(text);
		}
	}
	
	public boolean isValid(){
		if (commandField != null){
			if (commandField.getText().length() == 0) return false;
		}
		if (deviceAction == null) return false;
		// An enabled builder with an empty value field fails, while a disabled one, such as
		// BaseDevice's On, Off and State, passes without a value.
		if (deviceAction.isEnabled() && valueField.getText().length() == 0) return false;
		return super.isValid();
	}
	
	
	/**
	 * Only non-empty stored command and value overwrite the fields; null or empty ones leave the
	 * current text.
	 */
	public void reset(){
		super.reset();
		if (commandField != null){
			if (fritzAction.getCommand() != null && fritzAction.getCommand().length() > 0){
				commandField.setText(fritzAction.getCommand());
			}
		}
		if (fritzAction.getValue() != null && fritzAction.getValue().length() > 0){
			valueField.setText(fritzAction.getValue());
		}
	}
	
	/**
	 * Empty fields never clear stored values: an empty command or value keeps what the action
	 * already had.
	 */
	public void commit(){
		super.commit();
		if (device != null){
			fritzAction.setDevice(device.getId());
		}
		if (commandField != null){
			if (commandField.getText() != null && commandField.getText().length() > 0){
				fritzAction.setCommand(commandField.getText().toString());
			}
		}
		if (valueField.getText() != null && valueField.getText().length() > 0){
			fritzAction.setValue(valueField.getText().toString());
		}
	}

	@Override
	public Device2 getDevice() {
		// Looks the device up in the device store by the action's device id and caches the result
		// in the field.
		if (device == null){
			device = getDeviceStore().getControlById(fritzAction.getDevice());
		}
		return device;
	}

	@Override
	public Class<? extends Device2>[] getDeviceTypes() {
		// Only BaseDevice targets can be chosen for this action.
		return new Class[]{BaseDevice.class};
		
	}

	@Override
	public int getIconResource() {
		return R.drawable.applications_system;
	}

	public String getCommandName() {
		if (getDevice() != null){
			return getDevice().getName();
		}
		else return null;
	}

}
