/*
 * Device picker opened from a Sony target editor. On OK it copies the chosen device's instance id
 * into the editor's Sony device id field, then lets the base dialog handle OK.
 */
package ch.cec.ircontrol.device;

import android.app.Activity;

import ch.cec.ircontrol.gateway.SonyIrGateway;

class GatewayPickerDialog extends DeviceSelectDialog {


	GatewayPickerDialog(final OpenGatewayClickListener openGatewayClickListener, Activity a, int width, int height, int viewWidth,
			int viewHeight) {
		super(a, width, height, viewWidth, viewHeight);
        this.listener = openGatewayClickListener;
	}

	@Override
	public void onOkClicked() {
		SonyIrGateway.DeviceInfo d = getDevice();
		// Writing the field before super.onOkClicked means the id is already set when the base
		// dialog finishes its own OK handling.
		listener.editor.idField2.setText(d.getInstanceId());
		super.onOkClicked();
	}

    final OpenGatewayClickListener listener;
}
