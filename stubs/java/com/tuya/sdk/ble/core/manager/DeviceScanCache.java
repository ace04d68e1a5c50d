// Stand-in for the Tuya BLE SDK's DeviceScanCache (not served by any registry): the Tuya BLE devices
// seen by the current scan, bound and unbound, shared by the scanners and the connection manager.
package com.tuya.sdk.ble.core.manager;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum DeviceScanCache {
    INSTANCE;

    public final List<BLEScanDevBean> mBindDeviceList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
    public final List<BLEScanDevBean> mUnbindDeviceList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());

    public void addNewScanDevBean(BLEScanDevBean bean, List<BLEScanDevBean> list) {
        list.add(bean);
    }

    public void clearCache() {
        mBindDeviceList.clear();
        mUnbindDeviceList.clear();
    }
}
