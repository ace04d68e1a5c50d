// Missing from the first commit; written from its callers (BlueMeshServiceFactory, TuyaDeviceOperator):
// the device service's record of the user's devices, by device id (null when unknown).
package com.tuya.smart.common;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface DeviceBeanManager {
    DeviceBean getDeviceBean(String devId);
}
