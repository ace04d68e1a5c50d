// Stand-in for the Tuya BLE SDK's RequestPackage (not served by any registry): one data block of
// a BLE request; only the members the in-repo com.tuya files call.
package com.tuya.sdk.ble.core.bean;

public class RequestPackage {
    private final byte[] data;

    public RequestPackage(int length) {
        this(new byte[length]);
    }

    public RequestPackage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getLen() {
        return data.length;
    }
}
