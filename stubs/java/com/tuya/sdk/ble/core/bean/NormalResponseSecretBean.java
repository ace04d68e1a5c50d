// Stand-in for the Tuya BLE SDK's NormalResponseSecretBean (a device reply to the request of its type
// carrying raw result bytes; not served by any registry).
package com.tuya.sdk.ble.core.bean;

public class NormalResponseSecretBean {
    private final int type;
    private final byte[] data;

    public NormalResponseSecretBean(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
