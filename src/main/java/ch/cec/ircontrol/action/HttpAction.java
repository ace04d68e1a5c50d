/*
 * An HTTP-specific device action. It stores a device id and a command and serializes them after
 * the base content. On execution it looks the device up by id and sends the command as a
 * one-element String array. Editing goes through HttpActionEditor.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;

/* Runtime action for HTTP devices
 */
@Deprecated
public class HttpAction extends Action implements DeviceCommand {
	private String device;
	private String command;

	/**
	 * The no-argument constructor leaves device and command null.
	 */
	public HttpAction() {
		
	}
	public HttpAction(String device, String command) {
		super("");
		this.device = device;
		this.command = command;
	}

	@Override
	public ActionEditor createEditor() {
		return new HttpActionEditor(this);
	}

	@Override
	public void copyTo(Action action) {
		super.copyTo(action);
		if (action instanceof HttpAction) {
			HttpAction target = (HttpAction) action;
			target.device = device;
			target.command = command;
		}
	}

	@Override
	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public String contentXml(String lead) {
		// A non-empty lead adds CRLF after each element; an empty lead keeps all elements on one
		// line.
		String cr = lead.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(lead);
		xml += lead + "<device>" + device + "</device>" + cr;
		xml += lead + "<command>" + command + "</command>" + cr;
		return xml;
	}

	@Override
	public Action clone() {
		// Device and command go into the constructor and are then copied again by copyTo, which
		// also brings over the base Action state.
		Action action = new HttpAction(device, command);
		copyTo(action);
		return action;
	}

	@Override
	public String getDevice() {
		return device;
	}

	@Override
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	protected void doExecute() {
		Device2 targetDev = DeviceStore.getInstance().getControlById(getDevice());
		if (targetDev != null) {
			targetDev.execute(this, new String[] { command });
		} else {
			Log.logWithoutThrowable("Invalid device configuration in HTTPAction " + getDevice() + "/" + command, LogCategory.CONFIGURATION);
		}
	}

	@Override
	public String getTypeName() {
		return "HTTP";
	}

	@Override
	public String getDisplayName() {
		return "HTTP Action";
	}

}
