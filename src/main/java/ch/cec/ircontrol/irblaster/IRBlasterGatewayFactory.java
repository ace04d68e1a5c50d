/*
 * Discovers the built-in IR emitter and offers it as an IRBlasterGateway through the broadcast
 * service mechanism. Discovery publishes one entry carrying the gateway class when the IR service
 * reports an emitter, and createDevice then makes a fresh gateway whatever data it receives.
 */
package ch.cec.ircontrol.irblaster;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.gateway.BaseGateway2;

public class IRBlasterGatewayFactory extends BroadcastService {

    @Override
    public BaseGateway2 createDevice(BroadcastData data) {
        return new IRBlasterGateway();
    }

    @Override
    public boolean supportsType(Class<? extends BaseGateway2> type) {
        return IRBlasterGateway.class.equals(type);
    }

    @Override
    public void stopDiscovery() {
    }

    @Override
    protected void startDiscovery() {
        Log.log("Start IRBlaster Broadcast Service", LogCategory.GATEWAYCOMM);
        ConsumerIrManager irManager = (ConsumerIrManager) IRControlApplication.getInstance().getSystemService(Context.CONSUMER_IR_SERVICE);
        // Without an emitter nothing is published, so no gateway is offered, and stopping
        // discovery has nothing to undo.
        if (irManager != null && irManager.hasIrEmitter()) {
            BroadcastData data = new BroadcastData(null, null, null);
            data.setServiceClass(IRBlasterGateway.class);
            publish(data);
        }
    }
}
