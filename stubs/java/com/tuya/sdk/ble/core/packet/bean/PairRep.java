// Stand-in for the Tuya BLE SDK's PairRep (the device's reply to pairing; not served by any registry).
// Its layout is this stand-in's own: one status byte, 0 meaning bound.
package com.tuya.sdk.ble.core.packet.bean;

public class PairRep extends Reps {
    public boolean bindStatus;

    @Override
    public void parse(byte[] data) {
        success = data.length >= 1;
        bindStatus = success && data[0] == 0;
    }
}
