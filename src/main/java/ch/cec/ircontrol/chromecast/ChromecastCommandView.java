/*
 * Edits a ChromecastAction in a form with a command id field, a browse button and a value field
 * that is enabled only for slider commands. Typing or picking an id looks the command up on the
 * current device, and that lookup toggles the value field. reset fills the fields from the action,
 * isValid checks them and commit writes them back. In create mode commandEdit stays null, so every
 * use of it is guarded. valueEdit is created in attach, so attach must run before reset, isValid
 * or commit.
 */
package ch.cec.ircontrol.chromecast;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.trial.R;

public class ChromecastCommandView extends ActionEditor implements DeviceSelection {

	private FormBuilder builder;
	private ChromecastAction action;
	
	
	private EditText commandEdit;
	private EditText valueEdit;
	
	/**
	 * Resolved from the action's device id in the constructor and in reset, or set through
	 * setDevice; it is null when no device matches.
	 */
	private Device2 device;
	
	private ChromecastCommand selectedCommand;
	
	private ImageButton browseButton;
	

	public ChromecastCommandView(Action action) {
		super(action);
		this.action = (ChromecastAction)action;
		device = getDeviceStore().getControlById(this.action.getDevice());
		
	}
	
	/**
	 * The lookup is skipped when the current selection already has this key, and with no device
	 * the previous selection stays. A missing or non-slider command disables and clears the value
	 * field, so it never holds a value the command cannot use.
	 */
	private void selectCommand(String id) {
		if(!(selectedCommand != null && selectedCommand.getKey().equals(id))) {
			if(device != null) {
				selectedCommand = (ChromecastCommand)device.getCommand(id);
				
			}
		}
		if(selectedCommand != null && selectedCommand.isSlider()) {
			valueEdit.setEnabled(true);
			builder.setFocusStyle(valueEdit, true);
		} else {
			valueEdit.setEnabled(false);
			builder.setFocusStyle(valueEdit, false);
			valueEdit.setText("");
		}
	}
	
	
	
	@Override
	public String getLabel(int position) {
		if(position==0) return getDeviceName();
		else if(position==1) return action.getCommand();
		else return super.getLabel(position);
	}
	
	
	@Override
	public void attach(final FormBuilder builder) {
		this.builder = builder;
		builder.addSimpleLabel("Command");
		if(!EditMode.create.equals(getEditState())) {
		    commandEdit = builder.addEditText(FormBuilder.InputKind.id);
		    builder.setFocusStyle(commandEdit, true);
		    browseButton = builder.addLupeInline();
		    builder.nextRow();
		    
		    browseButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Activity activity = IRControlApplication.getCurrentActivity();
					CommandSelectDialog browse = new CommandSelectDialog(activity) {
						
						@Override
						public void onOkClicked() {
							super.onOkClicked();
							// Putting the picked key into commandEdit fires the text watcher,
							// which updates the selection and the value field.
							commandEdit.setText(getSelectedCommand().getKey());
						}
					};
					browse.setDeviceStore(getDeviceStore());	
					if(device != null) {
						browse.setDevice(device);	
					}
					browse.show();
					if(device != null) {
						browse.loadCommands(device.getId());
					}
				}
			});
		    
		    commandEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {		
					// Each edit resolves the command again and refreshes the form, so the enabled
					// state and focus style follow the typed id.
					String text = commandEdit.getText().toString();	
					selectCommand(text);
					builder.refresh();
				}
		    	
		    });
		    

		} else {
			
			builder.addTextEdit(action.getCommand()).setEnabled(false);
			builder.nextRow();
		}
		
		builder.addSimpleLabel("Value");
		valueEdit = builder.addEditText(FormBuilder.InputKind.text);
		// Starts disabled; selectCommand enables it once a slider command is chosen.
		valueEdit.setEnabled(false);
		builder.nextRow();
		
		
		
		super.attach(builder);
		

	}

	@Override
	public void setDevice(Device2 device) {
	  this.device = device;
	}

	@Override
	public void setCommandText(String text) {
		if(commandEdit != null) {
		  commandEdit.setText(text);
		}
	}
	
	@Override
	public boolean isValid() {
		// In create mode commandEdit is null and the empty check is skipped, but a selected
		// command is still required, and a slider command also needs a value.
		if(commandEdit != null && commandEdit.getText().length() == 0) return false;
		if(selectedCommand == null) return false;
		if(selectedCommand.isSlider()) {
			if(valueEdit.getText().length() == 0) return false;
		}

		return super.isValid();
		
	}

	
	@Override
	public void reset() {		
		super.reset();
		device = getDeviceStore().getControlById(this.action.getDevice());
		// An empty stored command or value leaves its field untouched. selectCommand then runs
		// with the stored command, and for a non-slider command it clears the value just filled
		// in.
		if(commandEdit != null && action.getCommand() != null && action.getCommand().length() > 0) {				
			commandEdit.setText(action.getCommand());
		}	
		if(action.getValue() != null && action.getValue().length() > 0) {				
			valueEdit.setText(action.getValue());
		}	
		if(action.getCommand() != null) {
			selectCommand(action.getCommand());
		}
	}
	
	@Override
	public void commit() {
		super.commit();
		
		if(device != null) {
			action.setDevice(device.getId());
		}
		
		if(commandEdit != null) {
			// Empty fields leave the action's previous command and value in place instead of
			// clearing them.
			if(commandEdit.getText() != null && commandEdit.getText().length() > 0) {
				action.setCommand(commandEdit.getText().toString());
			}
		}
		if(valueEdit.getText() != null && valueEdit.getText().length() > 0) {
			action.setValue(valueEdit.getText().toString());
		}
	}

	@Override
	public Device2 getDevice() {
		return device;
	}

	
	@Override
	public Class<? extends Device2>[] getDeviceTypes() {
		return new Class[] {ChromecastTarget.class};
		
	}
	
	@Override
	public int getIconResource() {
		return R.drawable.krfb;
	}
	
	public String getDeviceName() {
		if(device != null) {
			return device.getName();
		} else {
			return null;
		}

	}


}
