/*
 * Sends one named command to a device that is looked up by name in DeviceStore. Device and command
 * are read from the node's command and device children and written back by contentXml after the
 * base content. copyTo copies them field by field, and clone relies on it with a fresh instance.
 * Execution passes the command to Device2.execute as a one-element String array.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

public class GenericDeviceAction extends Action implements DeviceCommand {
	private String device;
	private String command;

	public GenericDeviceAction() {
		super("");
	}

	public GenericDeviceAction(String device, String command) {
		this.device = device;
		this.command = command;
	}

	public GenericDeviceAction(Node node) {
		super(node);
		// If a child cannot be read, the action is disabled rather than failing construction.
		// Because command is read first, it keeps its value when only the device read fails.
		try {
			this.command = XmlUtils.getChildText(node, "command");
			this.device = XmlUtils.getChildText(node, "device");
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public GenericDeviceActionEditor createEditor() {
		return new GenericDeviceActionEditor(this);
	}

	@Override
	public void copyTo(Action target) {
		super.copyTo(target);
		if (target instanceof GenericDeviceAction) {
			GenericDeviceAction action = (GenericDeviceAction) target;
			action.device = this.device;
			action.command = this.command;
		}
	}

	@Override
	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public String contentXml(String indent) {
		// Line breaks are added only when an indent is given. With device tv and command on,
		// contentXml("") appends <device>tv</device><command>on</command> with no breaks between
		// them.
		String cr = indent.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(indent);
		xml += indent + "<device>" + device + "</device>" + cr;
		xml += indent + "<command>" + command + "</command>" + cr;
		return xml;
	}

	@Override
	public Action clone() {
		GenericDeviceAction action = new GenericDeviceAction();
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

	@Override
	public void doExecute() {
		Device2 targetDev = DeviceStore.getInstance().getControl(device, Device2.class);
		if (targetDev != null) {
			targetDev.execute(this, new String[] { command });
		} else {
			Log.logWithoutThrowable("Invalid device configuration in GenericDeviceAction " + device + "/" + command, LogCategory.CONFIGURATION);
		}
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public String getTypeName() {
		return "Generic";
	}

	@Override
	public String getDisplayName() {
		return "Target Action";
	}
}
