/*
 * Sends a colour command to one device. The XML gives a device id, a command name, and optionally
 * a state, a colour and a ramp. doExecute passes the action itself, together with its command, to
 * the Device2 found under the device id. Optional values that are absent stay at not_set, null and
 * 0, and they are left out again when the action is written.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Colour light action, type "Color": power state, colour ("#RRGGBB") and the ramp time in ms
 * (ramp) for a light that takes a colour, such as a myStrom bulb.
 */
public class ColorAction extends Action implements DeviceCommand {
	private String device;
	private String command;
	/**
	 * not_set means the XML had no state, and no state is written back in that case.
	 */
	private PowerState state = PowerState.not_set;
	private String color;
	private int ramp;

	public ColorAction() {
	}

	public ColorAction(String device, String command) {
		super("");
		this.device = device;
		this.command = command;
	}

	public ColorAction(Node node) {
		super(node);
		try {
			this.command = XmlUtils.getChildText(node, "command");
			this.device = XmlUtils.getChildText(node, "device");
			if (XmlUtils.isParsableAs(node, "state", String.class)) {
				// Only the exact text of PowerState.off gives off; any other state text, for
				// example "ON" or "1", gives on.
				state = PowerState.off.toString().equals(XmlUtils.getChildText(node, "state")) ? PowerState.off : PowerState.on;
			}
			if (XmlUtils.isParsableAs(node, "color", String.class)) {
				color = XmlUtils.getChildText(node, "color");
			}
			if (XmlUtils.isParsableAs(node, "ramp", Integer.class)) {
				// Read only when the child parses as an integer; otherwise ramp stays 0.
				ramp = XmlUtils.getIntChildOrNull(node, "ramp");
			}
		} catch (Exception e) {
			// A failure in any step disables the action; values read before the failure are kept.
			setEnabled(false);
		}
	}

	@Override
	public ActionEditor createEditor() {
		return new ActionEditor(this) {
			@Override
			public int getIconResource() {
				return R.drawable.colorbutton;
			}
		};
	}

	@Override
	public void copyTo(Action action) {
		super.copyTo(action);
		if (action instanceof ColorAction) {
			ColorAction target = (ColorAction) action;
			target.device = device;
			target.command = command;
			target.state = state;
			target.color = color;
			target.ramp = ramp;
		}
	}

	@Override
	public ColorAction clone() {
		ColorAction action = new ColorAction();
		copyTo(action);
		return action;
	}

	@Override
	public String contentXml(String lead) {
		String cr = lead.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(lead);
		xml += lead + "<device>" + device + "</device>" + cr;
		xml += lead + "<command>" + command + "</command>" + cr;
		// Each optional element is written only when it is set, so a parsed action writes back the
		// same elements; a ramp of 0 or less is left out and reads back as 0.
		if (state != PowerState.not_set) {
			xml += lead + "<state>" + state + "</state>" + cr;
		}
		if (color != null) {
			xml += lead + "<color>" + color + "</color>" + cr;
		}
		if (ramp > 0) {
			xml += lead + "<ramp>" + ramp + "</ramp>" + cr;
		}
		return xml;
	}

	@Override
	protected void doExecute() {
		// The device id is looked up among the controls; a missing control is logged as a
		// configuration error and nothing is sent.
		Device2 targetDev = DeviceStore.getInstance().getControlById(device);
		if (targetDev != null) {
			targetDev.execute(this, new String[] { command });
		} else {
			Log.logWithoutThrowable("Invalid device configuration in ColorAction " + device + "/" + command, LogCategory.CONFIGURATION);
		}
	}

	@Override
	public String getDevice() {
		return device;
	}

	@Override
	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public String getCommand() {
		return command;
	}

	public PowerState getState() {
		return state;
	}

	public void setState(PowerState state) {
		this.state = state;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/** The colour value to send. */
	public String getColorValue() {
		return getColor();
	}

	public int getRamp() {
		return ramp;
	}

	public void setRamp(int ramp) {
		this.ramp = ramp;
	}

	@Override
	public String getTypeName() {
		return "Color";
	}

	@Override
	public String getDisplayName() {
		return "Color Action";
	}
}
