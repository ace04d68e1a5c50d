package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.trial.R;

/**
 * Placeholder for devices whose gateway no longer exists. It is persistent, has a warning, locked and
 * never active, so it keeps those devices without running any commands.
 */
public class UnknownDevice extends BaseGateway2 {

	public UnknownDevice() {
	}

	@Override
	public boolean isActivated() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public boolean usesWorkerThread() {
		return false;
	}

	@Override
	public EditItem getEditItem() {
		return new UnknownDeviceEditor(this);
	}

	/**
	 * Commands for such devices are dropped without notice.
	 */
	@Override
	public void executeCommand(Device2 device, Command command) {
	}

	@Override
	public String getDescription() {
		return "The Gateway does not exist anymore for the listed devices.";
	}

	@Override
	public boolean hasWarning() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.warning;
	}

	@Override
	public String getTypeId() {
		return "unknown";
	}

	@Override
	public String getTypeName() {
		return "UNKNOWN";
	}

	@Override
	public void start() {
	}

	@Override
	public String getName() {
		return "Unknown Device";
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public String getAddress() {
		return null;
	}
}
