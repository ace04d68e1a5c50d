// Stand-in for the Tuya BLE SDK's ITuyaBleConfigListener (not served by any registry): the outcome of
// configuring (pairing) one BLE device.
package com.tuya.smart.android.ble.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaBleConfigListener {
    void onSuccess(DeviceBean deviceBean);

    void onFail(String code, String message, Object handle);
}
