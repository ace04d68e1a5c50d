// Stand-in for the Tuya BLE SDK's ExtTypeResponseBean (a device request or reply of the extended type,
// told apart by its subtype; not served by any registry).
package com.tuya.sdk.ble.core.bean;

public class ExtTypeResponseBean {
    public int type;
    public int subType;

    public ExtTypeResponseBean(int type, int subType) {
        this.type = type;
        this.subType = subType;
    }

    @Override
    public String toString() {
        return "ExtTypeResponseBean{type=" + type + ", subType=" + subType + "}";
    }
}
