// Stand-in for the Tuya BLE SDK's OTAStartRep (the device's reply to the OTA start request; not served by
// any registry). Its layout is this stand-in's own, not the vendor's: byte 0 non-zero when the update is
// allowed, byte 1 the OTA version, bytes 2-3 the largest data packet it takes (big-endian).
package com.tuya.sdk.ble.core.packet.bean;

public class OTAStartRep extends Reps {
    public boolean allowUpdate;
    public int otaVersion;
    public int maxLimit;

    @Override
    public void parse(byte[] data) {
        success = data.length >= 4;
        if (success) {
            allowUpdate = data[0] != 0;
            otaVersion = data[1] & 0xFF;
            maxLimit = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        }
    }
}
