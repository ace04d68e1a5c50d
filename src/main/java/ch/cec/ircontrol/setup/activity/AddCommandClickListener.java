/*
 * Learns a new IR code for one action of a template row on the template's target device. The
 * device creates a fresh command, and the action's command name becomes its id. The command goes
 * to a LearnIrCodeDialog together with this listener. That dialog later reads the row label,
 * binding and item kept here.
 */
package ch.cec.ircontrol.setup.activity;

import android.view.View;
import android.widget.TextView;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.LearnHelper;
import ch.cec.ircontrol.setup.layouttemplate.LayoutTemplatePage;

class AddCommandClickListener extends ThrottledClickListener {
	final TemplateRowAdapter adapter;
	final IrAction action;
	final TextView label;
	final Command command;
	final LayoutTemplatePage.LayoutItem item;
	
	AddCommandClickListener(TemplateRowAdapter adapter, IrAction action, TextView label, Command command, LayoutTemplatePage.LayoutItem item) {
		super();
		
		this.adapter = adapter;
		this.action = action;
		this.label = label;
		this.command = command;
		this.item = item;
	}
	
	@Override
	public void onThrottledClick(View v) {
		// The gateway is looked up from the device's gateway reference and passed to the learn
		// dialog along with the device.
		Device2 device = adapter.step.getLayoutTemplate().getTargetDevice();
        BaseGateway2 gateway = SetupDataManager.getInstance().findGateway(device.getGateway());
    	Command generatedCommand = device.createCommand();
        generatedCommand.setId(action.getCommand());
        LearnHelper cmdLearnHelper = new LearnIrCodeDialog(this, device, generatedCommand);
        cmdLearnHelper.startLearning();
        cmdLearnHelper.showLearnDialog(adapter.step.getActivity(), gateway, device, generatedCommand);
        cmdLearnHelper.setTitle("Learn IR Code");
	}
}
