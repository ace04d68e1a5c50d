/*
 * Device picker opened from the Harmony device search icon. On OK it copies the selected device's
 * "id" property into the widget's device ID field and refreshes the widget's form.
 */
package ch.cec.ircontrol.data.gateway;

import android.app.Activity;

import ch.cec.ircontrol.harmony.DeviceSelectionDialog;
import ch.cec.ircontrol.harmony.json.JsonObject;

class DevicePickerDialog extends DeviceSelectionDialog {

    final GatewayInitListener listener;
    
    DevicePickerDialog(GatewayInitListener gatewayInitListener, Activity currentActivity) {
        super(currentActivity);
        listener = gatewayInitListener;
    }

    @Override
    public void onOkClicked() {
        JsonObject seectedDevice = this.getSelectedDevice();
        super.onOkClicked();
        listener.widget.deviceIdView.setText(seectedDevice.getProperty("id"));
        listener.widget.formBuilder.refresh();
    }
}
