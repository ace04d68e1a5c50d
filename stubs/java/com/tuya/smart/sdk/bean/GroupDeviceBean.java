// Stand-in for the Tuya SDK's GroupDeviceBean (a device that can be put in a group, with whether it
// is in it; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.sdk.bean;

public class GroupDeviceBean {
    private final DeviceBean deviceBean;
    private final boolean checked;

    public GroupDeviceBean(DeviceBean deviceBean, boolean checked) {
        this.deviceBean = deviceBean;
        this.checked = checked;
    }
}
