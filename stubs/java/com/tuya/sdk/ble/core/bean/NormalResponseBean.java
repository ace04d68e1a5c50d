// Stand-in for the Tuya BLE SDK's NormalResponseBean (a device reply of one result value to the request
// of its type; not served by any registry).
package com.tuya.sdk.ble.core.bean;

public class NormalResponseBean {
    private final int type;
    private final int data;
    private final int version;
    private final int maximum;

    /** version and maximum: an OTA start reply's OTA version and largest packet size (else 0). */
    public NormalResponseBean(int type, int data, int version, int maximum) {
        this.type = type;
        this.data = data;
        this.version = version;
        this.maximum = maximum;
    }

    public int getType() {
        return type;
    }

    public int getData() {
        return data;
    }

    public int getVersion() {
        return version;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public String toString() {
        return "NormalResponseBean{type=" + type + ", data=" + data + "}";
    }
}
