// Missing from the first commit; written from its implementer DefaultBleFactory and its user
// TuyaDeviceOperator (which asks ServiceLocator for it): makes the BLE manager, operator and devices.
package com.tuya.smart.common;

import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.sdk.api.ITuyaDevice;

public interface BleFactory {
    ITuyaBleManager createBleManager();

    ITuyaDevice createBleDevice(String deviceId, String uuid);

    ITuyaBleOperator createBleOperator();

    ITuyaDevice createWifiBleDevice(String deviceId, String uuid);
}
