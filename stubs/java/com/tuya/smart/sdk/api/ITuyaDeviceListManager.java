// Stand-in for the Tuya SDK's ITuyaDeviceListManager (the device list, which also hands MQTT
// messages of a given type to listeners; not served by any registry); only the members the in-repo
// com.tuya files call.
package com.tuya.smart.sdk.api;

import com.tuya.smart.common.DeviceMqttListener;

public interface ITuyaDeviceListManager {
    <T> void registerDeviceMqttListener(Class<T> type, DeviceMqttListener<? super T> listener);

    <T> void unRegisterDeviceMqttListener(Class<T> type, DeviceMqttListener<? super T> listener);
}
