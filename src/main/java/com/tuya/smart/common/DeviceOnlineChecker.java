// Missing from the first commit; written from its implementer (TuyaDeviceOperator): decides whether
// a device is reachable locally, through its mesh in the cloud, and at all.
package com.tuya.smart.common;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * isLocalOnline returns a boxed Boolean, so a caller that unboxes a null result gets a
 * NullPointerException; contactCache is boxed in both methods that take it.
 */
public interface DeviceOnlineChecker {
    Boolean isLocalOnline(DeviceBean deviceBean, Boolean contactCache);

    boolean isMeshCloudOnline(DeviceBean deviceBean);

    boolean isOnline(DeviceBean deviceBean, Boolean contactCache);
}
