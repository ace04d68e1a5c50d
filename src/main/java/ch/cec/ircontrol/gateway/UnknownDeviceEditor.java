/*
 * Shows only a warning that combines the device's description with a hint to assign a new gateway.
 * isValid always returns false and commit does nothing, so this form never saves changes.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.editor.FormBuilder;

public class UnknownDeviceEditor extends DeviceEditForm {

	public UnknownDeviceEditor(BaseGateway2 device) {
		super(device);
	}

	@Override
	public void attach(final FormBuilder form) {
		addWarningViews(form);
		getWarningText().setLines(2);
		getWarningText().setMaxLines(3);
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public void reset() {
		String text = getDevice().getDescription()
				+ "\nYou can assign a new one by editing the device.";
		showWarning(text);
	}

	@Override
	public void commit() {
	}
}
