// Stand-in for the Tuya BLE SDK's OTA2IndexBean (a device's OTA 2.0 reply naming the packet index it
// already holds, with a status, 0 meaning success; not served by any registry).
package com.tuya.sdk.ble.core.bean;

public class OTA2IndexBean {
    private final int type;
    private final int status;
    private final int index;

    public OTA2IndexBean(int type, int status, int index) {
        this.type = type;
        this.status = status;
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "OTA2IndexBean{status=" + status + ", index=" + index + "}";
    }
}
