// Stand-in for the Tuya BLE SDK's BLEDevInfoBean (a BLE device's answer to the device-info request, as
// the BLE library decodes it; not served by any registry): versions, random and auth key.
package com.tuya.sdk.ble.core.bean;

import java.nio.charset.StandardCharsets;

public class BLEDevInfoBean {
    private final String deviceVersion;
    private final String protocolVersion;
    private final byte[] random;
    private final byte[] authKey;

    public BLEDevInfoBean(String deviceVersion, String protocolVersion, byte[] random, byte[] authKey) {
        this.deviceVersion = deviceVersion;
        this.protocolVersion = protocolVersion;
        this.random = random;
        this.authKey = authKey;
    }

    public String getDeviceVersionString() {
        return deviceVersion;
    }

    public String getProtocalVersionString() {
        return protocolVersion;
    }

    public byte[] getRandom() {
        return random;
    }

    /** The auth key bytes as lower-case hex. */
    public String getAuthKeyHexString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : authKey) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** The auth key bytes as text. */
    public String getAuthKeyString() {
        return new String(authKey, StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return "BLEDevInfoBean{dv=" + deviceVersion + ", pv=" + protocolVersion + "}";
    }
}
