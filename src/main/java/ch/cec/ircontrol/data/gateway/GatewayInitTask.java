/*
 * Background job that starts the Harmony gateway and waits 200 ms. It then posts an InputApplier
 * to the dialog, so the hub's device list is set on the dialog's thread and not on this worker
 * thread.
 */
package ch.cec.ircontrol.data.gateway;

import ch.cec.ircontrol.harmony.DeviceSelectionDialog;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.util.NoOpTask;

class GatewayInitTask extends NoOpTask {
    final HarmonyGateway gateway;
    final DeviceSelectionDialog dialog;
    
    GatewayInitTask(GatewayInitListener gatewayInitListener, HarmonyGateway gateway2, DeviceSelectionDialog dialog) {
        super();
        gateway = gateway2;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        gateway.start();
        try {
            Thread.sleep(200);
        } catch (Exception e)
        {
            ;
        }
        dialog.post(new InputApplier(this));        
    }
}
