package ch.cec.ircontrol.setup.activity;

import android.app.Activity;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;

/**
 * Command picker that writes the chosen command back into the row's label, the binding and the
 * checkbox.
 */
class CommandPickerDialog extends CommandSelectDialog {
	final CommandSearchClickListener searchListener;

	CommandPickerDialog(CommandSearchClickListener searchListener, Activity activity) {
		super(activity);
		
		this.searchListener = searchListener;
	}
	
    /**
     * Event listener that is called when a command was chosen.
     */
    @Override
    public void onOkClicked() {
    	super.onOkClicked();
    	
        searchListener.label.setText(getSelectedCommand().getKey());
        // An existing binding takes the chosen id. Without one, a new command is created that
        // carries the chosen id as well.
        if (searchListener.command != null) {
        	searchListener.command.setId(getSelectedCommand().getKey());
        } else {
        	Device2 device = searchListener.adapter.step.getLayoutTemplate().getTargetDevice();
        	if ((searchListener.command == null) && (device != null)) {
	        	Command cmd = device.createCommand();
	        	cmd.setId(getSelectedCommand().getKey());
	        }
        }
        // Picking a command always marks the item as bound and ticks its box if the row has one.
        searchListener.item.setBound(true);
        
        CheckBox tmpCb = searchListener.adapter.step.commandCheckBoxes.get(searchListener.item);
        if (tmpCb != null) {
        	tmpCb.setChecked(true);
        }
    }
}
