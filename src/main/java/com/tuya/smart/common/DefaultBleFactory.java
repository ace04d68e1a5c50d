/*
 * Default BleFactory that builds a new manager, operator or device object on every call.
 * createBleDevice and createWifiBleDevice differ only in whether a TuyaBleDevice or a
 * TuyaWifiBleDevice wraps the given deviceId and uuid.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.sdk.api.ITuyaDevice;

public class DefaultBleFactory implements BleFactory {

    @Override
    public ITuyaBleManager createBleManager() {
        return new TuyaBleManagerImpl();
    }

    @Override
    public ITuyaDevice createBleDevice(String deviceId, String uuid) {
        return new TuyaBleDevice(deviceId, uuid);
    }

    @Override
    public ITuyaBleOperator createBleOperator() {
        return new TuyaBleOperatorImpl();
    }

    @Override
    public ITuyaDevice createWifiBleDevice(String deviceId, String uuid) {
        return new TuyaWifiBleDevice(deviceId, uuid);
    }
}
