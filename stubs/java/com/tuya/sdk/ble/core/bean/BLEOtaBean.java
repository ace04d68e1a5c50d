// Stand-in for the Tuya BLE SDK's BLEOtaBean (a device's OTA 1.0 result: status 0 success; not served by
// any registry).
package com.tuya.sdk.ble.core.bean;

public class BLEOtaBean {
    private final int status;

    public BLEOtaBean(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "BLEOtaBean{status=" + status + "}";
    }
}
