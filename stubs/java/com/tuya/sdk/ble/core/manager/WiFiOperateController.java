// Stand-in for the Tuya BLE SDK's WiFiOperateController (not served by any registry): reaching a BLE
// device through the cloud (its gateway) when it is not connected locally.
package com.tuya.sdk.ble.core.manager;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

public enum WiFiOperateController {
    INSTANCE;

    /** Whether the cloud reports the device online. */
    public boolean isBleDeviceCloudOnline(String devId) {
        DeviceBean bean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        return bean != null && bean.isCloudOnline();
    }

    /** Sends the dps through the device's cloud handle. */
    public void sendDpsByGateway(DeviceBean deviceBean, String dps, IResultCallback callback) {
        ITuyaDevice device = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(deviceBean.getDevId());
        if (device == null) {
            callback.onError("DEVICE_NOT_EXISTS", "device not found");
            return;
        }
        device.publishDps(dps, callback);
    }
}
