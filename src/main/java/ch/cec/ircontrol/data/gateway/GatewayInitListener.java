/*
 * Click handler for the Harmony device search icon. When the widget already holds a gateway, it
 * opens a DevicePickerDialog on the current activity and then hands a GatewayInitTask to the
 * thread pool, which later fills the dialog's list. With a null gateway the click does nothing.
 */
package ch.cec.ircontrol.data.gateway;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.util.ThreadPool;

class GatewayInitListener extends ThrottledClickListener {
    final HarmonyDeviceWidget widget;
    
    GatewayInitListener(HarmonyDeviceWidget harmonyDeviceWidget) {
        super();
        widget = harmonyDeviceWidget;
    }

    @Override
    public void onThrottledClick(View v) {
        HarmonyGateway gateway2 = (HarmonyGateway)widget.gateway;
        if (gateway2 != null) {
            Activity currentActivity = IRControlApplication.getCurrentActivity();
            DevicePickerDialog dialog = new DevicePickerDialog(this, currentActivity);
            dialog.prepare();
            dialog.show();
            // The dialog is already showing, still empty, when the background task starts; the
            // hub's device list arrives later.
            ThreadPool.execute(new GatewayInitTask(this, gateway2, dialog), "Initialize Harmony Gateway");
        }

    }
}
