/*
 * Describes one command sent to a Hue light, a group or the lights of a bridge, with an optional
 * power state, color, hue, saturation and brightness. The XML constructor and contentXml read and
 * write the same child elements, and optional values that are absent stay null or not_set and are
 * left out on output. copyTo and clone carry every field over to another instance. doExecute first
 * looks the id up as a device, then treats an id ending in -selected or -all as a gateway id, and
 * otherwise logs the failure and checks the Hue gateways.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.IRControlApplication;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

public class HueLightAction extends ch.cec.ircontrol.action.Action implements DeviceCommand {
	private String deviceId;
	private String command;
	private String color;
	private Integer brightness;
	private Integer saturation;
	private Integer hue;
	private PowerState state;

	public HueLightAction() {
	}

	public HueLightAction(String deviceId, String command) {
		this.deviceId = deviceId;
		this.command = command;
	}

	public HueLightAction(Node node) {
		super(node);

		this.command = XmlUtils.getChildText(node, "command");
		this.deviceId = XmlUtils.getChildText(node, "device");

		// State is not_set when the element is missing; any present text other than the text of
		// off becomes on, so "xyz" yields on.
		PowerState state = PowerState.not_set;

		if (XmlUtils.isParsableAs(node, "state", String.class)) {
			String stateText = XmlUtils.getChildText(node, "state");

			state = PowerState.on;

			if (PowerState.on.toString().equals(stateText)) {
				state = PowerState.on;
			}

			if (PowerState.off.toString().equals(stateText)) {
				state = PowerState.off;
			}
		}

		this.state = state;

		// Each optional value is read only when its element can be parsed; otherwise the field
		// stays null.
		if (XmlUtils.isParsableAs(node, "color", String.class)) {
			this.color = XmlUtils.getChildText(node, "color");
		}

		if (XmlUtils.isParsableAs(node, "brightness", String.class)) {
			this.brightness = XmlUtils.getIntChildOrNull(node, "brightness");
		}

		if (XmlUtils.isParsableAs(node, "hue", String.class)) {
			this.hue = XmlUtils.getIntChildOrNull(node, "hue");
		}

		if (XmlUtils.isParsableAs(node, "saturation", String.class)) {
			this.saturation = XmlUtils.getIntChildOrNull(node, "saturation");
		}
	}

	@Override
	public ActionEditor createEditor() {
		return new HueLightEditor(this);
	}

	@Override
	public void copyTo(Action dest) {
		// Hue fields are copied only when the destination is also a HueLightAction; any other
		// action type receives only the superclass part.
		super.copyTo(dest);

		if (dest instanceof HueLightAction) {
			HueLightAction hueAction = (HueLightAction) dest;

			hueAction.setDevice(this.deviceId);
			hueAction.setCommand(command);
			hueAction.setBrightness(brightness);
			hueAction.setSaturation(saturation);
			hueAction.setHue(hue);
			hueAction.setColor(color);
			hueAction.setState(state);
		}
	}

	public void setState(PowerState state) {
		this.state = state;
	}

	public void setBrightness(Integer brightness) {
		this.brightness = brightness;
	}

	@Override
	public void setDevice(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setHue(Integer hue) {
		this.hue = hue;
	}

	@Override
	public String contentXml(String indent) {
		String xml = super.contentXml(indent);
		// Device and command are always written; each optional element below is written only when
		// set.
		xml += indent + "<device>" + this.deviceId + "</device>\r\n";
		xml += indent + "<command>" + this.command + "</command>\r\n";

		if (!PowerState.not_set.equals(state)) {
			xml += indent + "<state>" + this.state + "</state>\r\n";
		}

		// An empty color is left out as well as a null one, which covers the empty string the
		// editor commits for a blank color field.
		if (this.color != null && this.color.length() > 0) {
			xml += indent + "<color>" + this.color + "</color>\r\n";
		}

		if (hue != null) {
			xml += indent + "<hue>" + this.hue + "</hue>\r\n";
		}

		if (saturation != null) {
			xml += indent + "<saturation>" + this.saturation + "</saturation>\r\n";
		}

		if (brightness != null) {
			xml += indent + "<brightness>" + this.brightness + "</brightness>\r\n";
		}

		return xml;
	}

	public void setSaturation(Integer saturation) {
		this.saturation = saturation;
	}

	@Override
	public Action clone() {
		// The clone starts from the no-argument constructor and takes every field through copyTo.
		HueLightAction copy = new HueLightAction();
		copyTo(copy);

		return copy;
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
		Device2 device = DeviceStore.getInstance().getControlById(deviceId);
		if (device != null) {
			device.execute(this, new String[] { command });
		} else if (deviceId.endsWith("-selected")) {
			// Strips the 9-character suffix: "bridge1-selected" gives "bridge1", whose gateway
			// supplies the id of the device it currently has selected.
			String parentId = deviceId.substring(0, deviceId.length() - 9);
			HueGateway gateway = DeviceStore.getInstance().getGateway(parentId, HueGateway.class);
			if (gateway != null) {
				device = DeviceStore.getInstance().getControlById(gateway.getSelectedId());
				if (device != null) {
					device.execute(this, new String[] { command });
				}
			}
		} else if (deviceId.endsWith("-all")) {
			// Strips the 4-character suffix: "bridge1-all" gives "bridge1".
			String parentId = deviceId.substring(0, deviceId.length() - 4);
			HueGateway gateway = DeviceStore.getInstance().getGateway(parentId, HueGateway.class);
			// Only setstate and fireLights reach the all-lights group; any other command with an
			// -all id does nothing, as does a missing gateway.
			if (gateway != null) {
				// All lights of the bridge are addressed through a temporary group with id 0
				if ("setstate".equals(command)) {
					HueGroup allLights = new HueGroup();
					allLights.setGateway(gateway.getId());
					allLights.setName("all");
					allLights.reset();
					allLights.setGroupId("0");

					allLights.execute(this, new String[] { command });
				} else if ("fireLights".equals(command)) {
					HueGroup allLights = new HueGroup();
					allLights.setGateway(gateway.getId());
					allLights.setName("all");
					allLights.reset();
					allLights.setGroupId("0");

					allLights.execute(this, new String[] { command });
				}
			}
		} else {
			// Reached only when the id matches no device and has neither suffix; a suffixed id
			// whose gateway or selected device is missing does nothing and logs nothing.
			Log.logWithoutThrowable("Device not found " + deviceId + "/" + command, LogCategory.CONFIGURATION);
			IRControlApplication.getInstance().checkGatewaysOf(HueGateway.class);
		}
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public String getTypeName() {
		return "HueLight";
	}

	@Override
	public String getDisplayName() {
		return "Hue Light Action";
	}

	public Integer getBrightness() {
		return brightness;
	}

	public String getColor() {
		return color;
	}

	public Integer getHue() {
		return hue;
	}

	public Integer getSaturation() {
		return saturation;
	}

	public PowerState getState() {
		return state;
	}
}
