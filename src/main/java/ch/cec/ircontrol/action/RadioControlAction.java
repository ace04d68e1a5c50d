/*
 * Action that sends one named command to one device. Device and command come from child elements,
 * are written back by contentXml and copied by copyTo, and doExecute hands the command to the
 * Device2 found by id.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

public class RadioControlAction extends Action implements DeviceCommand {

	private String device;
	private String command;

	/**
	 * Leaves the trigger null, which getTrigger reports as an empty string.
	 */
	public RadioControlAction() {

	}

	public RadioControlAction(String device, String command) {
		super("");
		this.device = device;
		this.command = command;
	}

	/**
	 * A failure while reading the children keeps the action but disables it.
	 */
	public RadioControlAction(Node node) {
		super(node);
		try {
			command = XmlUtils.getChildText(node, "command");
			device = XmlUtils.getChildText(node, "device");
		} catch (Exception ex) {
			setEnabled(false);
		}
	}

	public ActionEditor createEditor() {
		return new SendCommandActionEditor(this);
	}

	public void copyTo(Action target) {
        super.copyTo(target);
        if (target instanceof RadioControlAction) {
            RadioControlAction radioAction = (RadioControlAction) target;
            radioAction.device = device;
            radioAction.command = command;
        }
    }

	public String contentXml(String intent) {
		String xml = super.contentXml(intent);
		String nl = "";
		if (intent.length() > 0) {
			nl = "\r\n";
		}

		xml += intent + "<device>" + device + "</device>" + nl;
		xml += intent + "<command>" + command + "</command>" + nl;

		return xml;
	}

	@Override
	public RadioControlAction clone() {
		// The constructor already sets device and command; copyTo then adds the base fields.
		RadioControlAction newAction = new RadioControlAction(device, command);
		copyTo(newAction);
		return newAction;
	}

	public String getDevice() {
		return device;
	}

	public String getCommand() {
		return command;
	}

	@Override
	public void doExecute() {
		// An unknown id is logged as a configuration error and nothing is sent. Unlike
		// MyStromAction, this logs whether or not the store is initialized.
		Device2 control = DeviceStore.getInstance().getControlById(device);
		if (control != null) {
			control.execute(this, new String[] { command });
		} else {
			Log.logWithoutThrowable("Invalid device configuration in RCAction " + device + "/" + command,
                    LogCategory.CONFIGURATION);
		}
	}

	public void setCommand(String string) {
		command = string;
	}

	public String getTypeName() {
		return "RC";
	}

	public String getDisplayName() {
		return "Radio Control Action";
	}


	public void setDevice(String device) {
		this.device = device;
	}

}
