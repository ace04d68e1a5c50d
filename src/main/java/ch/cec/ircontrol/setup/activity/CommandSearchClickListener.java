/*
 * Opens a command picker so one action of a template row can be bound to an existing device
 * command. When the user confirms a choice, CommandPickerDialog reads back the label, bound
 * command and layout item kept here.
 */
package ch.cec.ircontrol.setup.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.setup.layouttemplate.LayoutTemplatePage;

class CommandSearchClickListener extends ThrottledClickListener {
	final TemplateRowAdapter adapter;
	final TextView label;
	final Command command;
	final IrAction action;
	final LayoutTemplatePage.LayoutItem item;
	
	CommandSearchClickListener(TemplateRowAdapter adapter, TextView label, Command command, IrAction action, LayoutTemplatePage.LayoutItem item) {
		super();
		
		this.adapter = adapter;
		this.label = label;
		this.command = command;
		this.action = action;
		this.item = item;
	}
	
	@Override
	public void onThrottledClick(View view) {
		Device2 device = adapter.step.getLayoutTemplate().getTargetDevice();
		// Without a target device there are no commands to list, so the click does nothing.
		if (device == null) {
			return;
		}
		Activity owner = IRControlApplication.getCurrentActivity();
		
		CommandSelectDialog dlg = new CommandPickerDialog(this, owner);
		
		// Commands are loaded after the dialog is shown, keyed by the device id.
		dlg.show();
		dlg.loadCommands(device.getId());
		dlg.setDevice(device);
	}
}
