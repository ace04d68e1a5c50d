// Stand-in for the Tuya BLE SDK's BLERegisterBean (the cloud's answer to registering a BLE
// device; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.sdk.ble.core.bean;

public class BLERegisterBean {
    private String devId;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }
}
