/*
 * A command of a Chromecast device with a slider flag, which marks commands that need an entered
 * value, and a value that is set for each execution. toModel turns it into a ChromecastAction
 * bound to the owning remote's id and this command's key.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;

/**
 * Implements a Chromecast command.
 */
public class ChromecastCommand extends Command {
	
	/**
	 * True for commands whose value must be entered; ChromecastCommandView enables its value field
	 * only for these.
	 */
	private boolean slider;
	private String value;
	
	public ChromecastCommand(Device2 remote) {
		super(remote);
	}
	
	
	@Override
	public EditItem getEditItem()  {
		return null;
	}
	
	
	@Override
	public void copyTo(Command cmd) {
		super.copyTo(cmd);
		if(cmd instanceof ChromecastCommand) {
			((ChromecastCommand)cmd).slider = this.slider;
		}	
	}
	
	public void setSlider(boolean slider) {
		this.slider = slider;	
	}
	
	@Override
	public Action toModel() {

		IrAction action = new ChromecastAction();
		action.setDevice(getRemote().getId());
		action.setCommand(getKey());
		
		return action;
	}
	
	@Override
	public ChromecastCommand clone() {
		ChromecastCommand result = new ChromecastCommand(this.getRemote());
		copyTo(result);
		return result;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	
	public String getValue() {
		return value;
	}
	
	public boolean isSlider() {
		return slider;
	}

	
}
