// Missing from the first commit; written from its caller HardwareManager: hears when a LAN device
// changes or goes on- or offline.
package com.tuya.smart.common;

import com.tuya.smart.android.hardware.bean.HgwBean;

/**
 * Same shape as DevUpdateCallback: the device bean and its online flag arrive in one call.
 */
public interface DeviceUpdateListener {

    void onUpdate(HgwBean hgwBean, boolean online);
}
