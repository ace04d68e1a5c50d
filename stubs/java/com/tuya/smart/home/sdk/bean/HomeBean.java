/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): a home and its devices. */
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public class HomeBean {
    private final long homeId;
    private final List<DeviceBean> deviceList;

    public HomeBean(long homeId, List<DeviceBean> deviceList) {
        this.homeId = homeId;
        this.deviceList = deviceList;
    }

    public long getHomeId() {
        return homeId;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }
}
