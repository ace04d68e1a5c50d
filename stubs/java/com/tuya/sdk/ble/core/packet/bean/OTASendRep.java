// Stand-in for the Tuya BLE SDK's OTASendRep (the device's reply to one OTA data packet; not served by any registry). Its layout is this
// stand-in's own, not the vendor's: one state byte, 0 meaning success.
package com.tuya.sdk.ble.core.packet.bean;

public class OTASendRep extends Reps {
    public int state;

    @Override
    public void parse(byte[] data) {
        success = data.length >= 1;
        if (success) {
            state = data[0] & 0xFF;
        }
    }
}
