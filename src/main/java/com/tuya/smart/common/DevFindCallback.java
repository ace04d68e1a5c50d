// Missing from the first commit; written from its implementer HardwareManager, which
// registers with DeviceCacheManager2 to hear of the LAN devices found.
package com.tuya.smart.common;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.List;

public interface DevFindCallback {

    void onFind(List<HgwBean> data);
}
