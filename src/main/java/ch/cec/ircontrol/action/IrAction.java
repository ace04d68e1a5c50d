/*
 * An infrared device action. It holds a device id and a command, either given to the constructor
 * or read from child elements. On execution it resolves the device by id in DeviceStore and sends
 * the command as a one-element String array. Besides the mode, it keeps a repeating flag and a
 * trigger flag guarded by the object's monitor: trigger sets that flag, and consumeTrigger reads
 * and clears it. copyTo and clone copy neither mode, repeating nor triggered.
 */
package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Infrared action. The mode decides the timing: impulse by default, timed, or complex (isComplex).
 */
public class IrAction extends Action implements DeviceCommand {
	private String device;
	private String command;
	private ActionMode mode = ActionMode.impulse;
	private boolean repeating;
	private boolean triggered;

	public IrAction() {
	}

	public IrAction(String device, String command) {
		super("");
		this.device = device;
		this.command = command;
	}

	public IrAction(Node node) {
		super(node);
		// A child that cannot be read disables the action rather than failing construction.
		try {
			this.command = XmlUtils.getChildText(node, "command");
			this.device = XmlUtils.getChildText(node, "device");
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public ActionEditor createEditor() {
		return new IrActionEditor(this);
	}

	@Override
	public void copyTo(Action action) {
		super.copyTo(action);
		if (action instanceof IrAction) {
			IrAction target = (IrAction) action;
			target.device = getDevice();
			target.command = command;
		}
	}

	@Override
	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public String contentXml(String lead) {
		String cr = lead.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(lead);
		// Unlike the other actions here, these values pass through XmlUtils.escapeXml before being
		// wrapped in elements.
		xml += lead + "<device>" + XmlUtils.escapeXml(device) + "</device>" + cr;
		xml += lead + "<command>" + XmlUtils.escapeXml(command) + "</command>" + cr;
		return xml;
	}

	@Override
	public IrAction clone() {
		IrAction action = new IrAction(getDevice(), command);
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
		Device2 targetDev =DeviceStore.getInstance().getControlById(getDevice());
		if (targetDev != null) {
			targetDev.execute(this, new String[] { command });
		} else {
			Log.logWithoutThrowable("Invalid device configuration in IRAction " + getDevice() + "/" + command, LogCategory.CONFIGURATION);
		}
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public String getTypeName() {
		return "IR";
	}

	@Override
	public String getDisplayName() {
		return "Infrared Action";
	}

	public boolean isComplex() {
		return mode == ActionMode.complex;
	}

	public boolean isRepeating() {
		return this.repeating;
	}

	public boolean isTimed() {
		return mode == ActionMode.timed;
	}

	public synchronized boolean consumeTrigger() {
		// Returns true at most once per pending trigger. The flag is cleared in the same
		// synchronized step, so two trigger calls before one consume still give a single true.
		if (triggered) {
			triggered = false;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void trigger() {
		triggered = true;
	}

	public void makeComplex() {
		// Switching to complex clears both repeating and a pending trigger; makeTimed clears only
		// repeating.
		this.mode = ActionMode.complex;
		repeating = false;
		triggered = false;
	}
	
	public void makeTimed() {
		this.mode = ActionMode.timed;
		repeating = false;
	}

	/**
	 * Apart from makeComplex or makeTimed, nothing clears this flag again.
	 */
	public void setRepeating() {
		this.repeating = true;
	}

	private enum ActionMode {
		impulse,
		timed,
		complex;
	}
}
