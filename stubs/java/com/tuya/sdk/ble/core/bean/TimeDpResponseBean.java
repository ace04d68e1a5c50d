// Stand-in for the Tuya BLE SDK's TimeDpResponseBean (an extended-type device report of dps stamped
// with the time they were taken; not served by any registry).
package com.tuya.sdk.ble.core.bean;

public class TimeDpResponseBean {
    public int type;
    public int subType;
    public int dpTime;
    public BLEDpResponseBean dpResponseBean;

    public TimeDpResponseBean(int type, int subType, int dpTime, BLEDpResponseBean dpResponseBean) {
        this.type = type;
        this.subType = subType;
        this.dpTime = dpTime;
        this.dpResponseBean = dpResponseBean;
    }

    @Override
    public String toString() {
        return "TimeDpResponseBean{type=" + type + ", subType=" + subType + ", dpTime=" + dpTime + "}";
    }
}
