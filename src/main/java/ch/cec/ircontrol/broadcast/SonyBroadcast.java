package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.SonyIrGateway;

import java.lang.reflect.Method;

/**
 * Detects whether this device is a Sony device by checking for the
 * com.sony.remotecontrol.ir.IrManagerFactory class.
 */
public class SonyBroadcast extends BroadcastService {

    @Override
    public BaseGateway2 createDevice(BroadcastData broadcastData) {
        // No network data is used; the gateway stands for the local IR hardware.
        BaseGateway2 gateway = new SonyIrGateway();
        return gateway;
    }

    @Override
    public boolean supportsType(Class<? extends BaseGateway2> deviceClass) {
        if (SonyIrGateway.class.equals(deviceClass)) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.cec.ircontrol.broadcast.BroadcastService#startDiscovery()
     */
    @Override
    public void startDiscovery() {
        // Runs on the calling thread. The vendor factory is looked up by reflection so the code
        // works on devices without that class.
        try {
            // Try to load a class for a Sony Remote Control device
            Class<?> clazz = Class.forName("com.sony.remotecontrol.ir.IrManagerFactory");
            Method m = clazz.getDeclaredMethod("getNewInstance");
            // A static no-argument factory, so the target passed to invoke is null. A non-null
            // result is taken as a Sony device.
            Object result = m.invoke(null);
            if (result != null) {
                // OK, we have a Sony Device
                BroadcastData broadcast = new BroadcastData(null, null, null);
                broadcast.setServiceClass(SonyIrGateway.class);
                publish(broadcast);
            }
        } catch (Exception e) {
            // A missing class or method indicates that this device is not a Sony device.
            Log.log("Not a Sony device. IRManagerFactory could not been installed.", LogCategory.GATEWAYCOMM);
        }
    }

    @Override
    public void stopDiscovery() {
    }

}
