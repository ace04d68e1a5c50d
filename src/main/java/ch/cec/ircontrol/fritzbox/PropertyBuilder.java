/*
 * Command of a device that carries an enabled flag, an identifier, an optional sink for state
 * replies and the action it came from. BaseDevice creates these, ActionEditor reads the enabled
 * flag to decide whether a value is needed, and BaseDevice.execute queues clones on the gateway.
 */
package ch.cec.ircontrol.fritzbox;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

public class PropertyBuilder extends Command{
	
	private Sink stateSource;
	private boolean enabled;
	private String identifier;
	private CommandRequest fritzAction;
	
	public PropertyBuilder (Device2 device){
		super(device);
	}

	public PropertyBuilder (Device2 device, Sink source){
		super(device);
		stateSource = source;
	}


	
	public EditItem getEditItem(){
		return null;
	}
	
	public void copyTo(Command command){
		super.copyTo(command);
		if (command instanceof PropertyBuilder){
			PropertyBuilder c = (PropertyBuilder)command;
			// identifier is not copied, so clone() returns a copy without it; BaseDevice.execute
			// sets it after cloning.
			c.enabled = enabled;
			c.stateSource = stateSource;
			c.fritzAction = fritzAction;
		}
	}

	public void setFritzAction(CommandRequest fritzAction){
		this.fritzAction = fritzAction; 
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	public Action toModel(){
		// The new action gets the device id and command key but no value.
		IrAction action = new CommandRequest();
		action.setDevice(getRemote().getId());
		action.setCommand(getKey());
		return action;
	}

	

	public PropertyBuilder clone(){
		PropertyBuilder copy = new PropertyBuilder(getRemote());
		copyTo(copy);
		return copy;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public String getIdentifier(){
		return identifier;
	}


	public Sink getStateSource() {
		return stateSource;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public CommandRequest getFritzAction(){
		return fritzAction;
	}

}
