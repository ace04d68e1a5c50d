// Stand-in for the Tuya BLE SDK's ModuleBusiness (its device cache and device calls; not served by
// any registry); only the members the included com.tuya files call. Devices are the stand-in
// cloud's.
package com.tuya.sdk.ble.core.business;

import com.tuya.smart.home.sdk.StandInCloud;
import com.tuya.smart.sdk.bean.DeviceBean;

public enum ModuleBusiness {
    INSTANCE;

    public DeviceBean getDeviceBean(String devId) {
        return StandInCloud.get().getDevice(devId);
    }
}
