// Stand-in for the Tuya BLE SDK's status replies (not served by any registry): one status byte, 0 meaning
// done. The layout is this stand-in's own, not the vendor's. Base of the yes/no *Rep beans.
package com.tuya.sdk.ble.core.packet.bean;

public class StatusRep extends Reps {
    public boolean status;

    @Override
    public void parse(byte[] data) {
        success = data.length >= 1;
        status = success && data[0] == 0;
    }
}
