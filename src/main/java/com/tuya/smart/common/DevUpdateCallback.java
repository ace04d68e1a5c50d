// Missing from the first commit; written from its implementer HardwareManager, which
// registers with DeviceCacheManager2 to hear when a LAN device changes or goes on- or offline.
package com.tuya.smart.common;

import com.tuya.smart.android.hardware.bean.HgwBean;

public interface DevUpdateCallback {

    void onDevUpdate(HgwBean hgwBean, boolean online);
}
