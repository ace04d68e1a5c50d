// Missing from the first commit; written from its implementer ConnectManager: what a BLE controller
// reports back to the connection manager about configuring/connecting one device.
package com.tuya.smart.common;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Every callback is keyed by uuid; onDisConnect and onError add the devId, name and isOtaOver
 * flag, and onError also adds an error code, a message and an untyped handle.
 */
public interface ConfigListener {
    void onConfigSuccess(String uuid, DeviceBean devBean);

    void onStatusChanged(String uuid, String state);

    void onDisConnect(String devId, String uuid, String name, boolean isOtaOver);

    void onError(String devId, String uuid, String name, boolean isOtaOver, String errorCode, String errorMsg, Object handle);
}
