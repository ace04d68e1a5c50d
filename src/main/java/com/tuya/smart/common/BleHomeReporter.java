// Missing from the first commit; written from its callers (the BLE and BLE + Wi-Fi controllers, once
// a paired device is in the cloud): puts the newly paired device into the cached home it was added
// to, so the home's device list shows it without a reload.
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public class BleHomeReporter {

    public static void reportDevice(long homeId, String devId) {
        HomeBean home = HomeCache.getInstance().getHome(homeId);
        DeviceBean device = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (home == null || device == null) {
            return;
        }
        List<DeviceBean> devices = home.getDeviceList();
        synchronized (devices) {
            for (DeviceBean known : devices) {
                if (devId.equals(known.getDevId())) {
                    return;
                }
            }
            devices.add(device);
        }
    }
}
