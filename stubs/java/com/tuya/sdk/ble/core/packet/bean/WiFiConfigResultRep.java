// Stand-in for the Tuya BLE SDK's WiFiConfigResultRep (the device's Wi-Fi join result; not served by any
// registry). Its layout is this stand-in's own: one byte, the result type (0 joined, 1..6 the
// failure kinds the controller tells apart).
package com.tuya.sdk.ble.core.packet.bean;

public class WiFiConfigResultRep extends Reps {
    public int type;

    @Override
    public void parse(byte[] data) {
        success = data.length >= 1;
        if (success) {
            type = data[0] & 0xFF;
        }
    }
}
