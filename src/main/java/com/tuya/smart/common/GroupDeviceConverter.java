// Missing from the first commit; written from its caller (WifiGroupRepository): turns the cloud's
// entry for a groupable device into the SDK's GroupDeviceBean; null for a null entry or a device
// the device cache does not know, which the caller skips.
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

public final class GroupDeviceConverter {
    private GroupDeviceConverter() {
    }

    /**
     * Looks the device up by the entry's id in the device cache and pairs the cached DeviceBean
     * with the entry's checked flag. The rest of the entry is not used, so names and other fields
     * come from the cache.
     */
    public static GroupDeviceBean convert(GroupDeviceRespBean respBean) {
        if (respBean == null) {
            return null;
        }
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(respBean.getId());
        return deviceBean == null ? null : new GroupDeviceBean(deviceBean, respBean.isChecked());
    }
}
