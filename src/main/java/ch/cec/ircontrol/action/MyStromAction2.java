/*
 * Action that sends one named command to a device found by id in the DeviceStore. It can be built
 * empty, from a device id and command, or from an XML node whose "command" and "device" children
 * fill the fields. contentXml writes the same two children back, so a saved action reads in again.
 * clone and copyTo carry both fields to the new instance, and MyStromCommandItem edits them.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

public class MyStromAction2 extends Action implements DeviceCommand {
	
	private String deviceId ;
	private String command ;

	public MyStromAction2() {
		super("");
	}
	
	public MyStromAction2(String deviceId, String command) {
		this.deviceId = deviceId;
		this.command = command;
	}
	
	public MyStromAction2(Node action) {
		super(action);
		// If reading either child fails, the action is kept but disabled rather than aborting the
		// load.
		try {
			this.command = XmlUtils.getChildText(action, "command");
			this.deviceId = XmlUtils.getChildText(action, "device");
		} catch (Exception e) {
			setEnabled(false);
		}
	}
	
	@Override
	public MyStromCommandItem createEditor() {
		return new MyStromCommandItem(this);
	}

	@Override
	public void copyTo(Action clone) {
		super.copyTo(clone);
		if (clone instanceof MyStromAction2) {
			MyStromAction2 action = (MyStromAction2) clone;
			action.deviceId = deviceId;
			action.command = command;
		}
	}
	
	@Override
	public void setDevice(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String contentXml(String indent) {
		String s = super.contentXml(indent);
		String nl ="";
		// An empty indent gives compact output with no line breaks; otherwise each child element
		// ends with CR LF.
		if (indent.length() > 0) {
			nl = "\r\n";
		}
		s += indent + "<device>" + deviceId + "</device>"  + nl ;
		s += indent + "<command>" + command + "</command>"  + nl ;
		return s ;
	}
	
	@Override
	public Action clone() {
		MyStromAction2 action = new MyStromAction2();
		copyTo(action);
		return action;
	}

	@Override
	public String getDevice() {
		return deviceId;
	}

	@Override
	public String getCommand() {
		return command;
	}
	
	@Override
	public void doExecute() {
		// The id must resolve to a Device2; otherwise the call is logged as a configuration
		// problem and nothing runs.
		Device2 device = DeviceStore.getInstance().getControl(deviceId, Device2.class);
		if (device != null) {
			device.execute(this, new String[]{command});
		} else {
			Log.logWithoutThrowable("Invalid device configuration in MyStromAction "
					+ deviceId + "/" + command, LogCategory.CONFIGURATION);
		}
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public String getTypeName() {
		return "MyStrom";
	}

	@Override
	public String getDisplayName() {
		return "MyStrom Action";
	}

}
