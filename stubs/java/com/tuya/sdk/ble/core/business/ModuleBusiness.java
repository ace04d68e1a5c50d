// Stand-in for the Tuya BLE SDK's ModuleBusiness (its device cache and device calls; not served by
// any registry); only the members the included com.tuya files call. Devices are the stand-in
// cloud's.
package com.tuya.sdk.ble.core.business;

import com.tuya.smart.home.sdk.StandInCloud;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public enum ModuleBusiness {
    INSTANCE;

    public DeviceBean getDeviceBean(String devId) {
        return StandInCloud.get().getDevice(devId);
    }

    /** The cloud's current record of the device; an unknown id is an error. */
    public void queryDev(String devId, ITuyaDataCallback<DeviceBean> callback) {
        DeviceBean device = StandInCloud.get().getDevice(devId);
        if (device != null) {
            callback.onSuccess(device);
        } else {
            callback.onError("DEVICE_NOT_EXISTS", "No such device");
        }
    }

    /** Unbinds the device from the cloud; an unknown id is an error. */
    public void removeDevice(String devId, IResultCallback callback) {
        if (StandInCloud.get().removeDevice(devId)) {
            callback.onSuccess();
        } else {
            callback.onError("DEVICE_NOT_EXISTS", "No such device");
        }
    }

    /** The cloud handle of a known device (its Wi-Fi/cloud channel), or null for an unknown one. */
    public com.tuya.smart.sdk.api.ITuyaDevice newWiFiDeviceIntance(String devId) {
        return getDeviceBean(devId) == null ? null : com.tuya.smart.home.sdk.TuyaHomeSdk.newDeviceInstance(devId);
    }
}
