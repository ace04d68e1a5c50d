/*
 * Runs when the IR learn dialog opened from a row's add button is cancelled. The generated command
 * is added to the device, the device is marked dirty and a pending flag is raised. The row label
 * then shows the command's key, the item is marked bound and the row's check box is ticked when
 * one is registered.
 */
package ch.cec.ircontrol.setup.activity;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.LearnHelper;

class LearnIrCodeDialog extends LearnHelper {
	final AddCommandClickListener clickListener; 
	final Device2 device;
	final Command command;
	
	LearnIrCodeDialog(AddCommandClickListener clickListener, Device2 device, Command command) {
		super();
		
		this.clickListener = clickListener;
		this.device = device;
		this.command = command;
	}
	
	@Override
	public void onCancel() {
		super.onCancel();
		
		device.addCommand(command);
		device.markDirty();
		
		SetupDataManager.getInstance().addPendingFlag(2);
		
		clickListener.label.setText(command.getKey());
		// The row may have no command bound in this slot yet.
		if (clickListener.command != null) {
			clickListener.command.setId(command.getKey());
		}
        clickListener.item.setBound(true);
        
        CheckBox tmpCb = clickListener.adapter.step.commandCheckBoxes.get(clickListener.item);
        if (tmpCb != null) {
        	tmpCb.setChecked(true);
        }

	}
}
