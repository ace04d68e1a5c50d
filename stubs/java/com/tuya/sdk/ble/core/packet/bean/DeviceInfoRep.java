// Stand-in for the Tuya BLE SDK's DeviceInfoRep (the device's reply to the device-info request; not
// served by any registry). Its layout is this stand-in's own, not the vendor's: device, protocol
// and MCU version as two bytes each ("major.minor"), a flags byte (bit 0 bound, bit 1 new auth
// key), 6 bytes srand, 32 ASCII bytes auth key, then the device id in ASCII (zero bytes dropped).
package com.tuya.sdk.ble.core.packet.bean;

import java.nio.charset.StandardCharsets;

public class DeviceInfoRep extends Reps {
    private static final int FIXED_LENGTH = 45;

    public String deviceVersion;
    public String protocolVersion;
    public String mcuVersion;
    public boolean isBind;
    public boolean newAuthKey;
    public byte[] srand;
    public String authKey;
    public String devId;

    @Override
    public void parse(byte[] data) {
        success = data.length >= FIXED_LENGTH;
        if (!success) {
            return;
        }
        deviceVersion = version(data, 0);
        protocolVersion = version(data, 2);
        mcuVersion = version(data, 4);
        isBind = (data[6] & 1) != 0;
        newAuthKey = (data[6] & 2) != 0;
        srand = java.util.Arrays.copyOfRange(data, 7, 13);
        authKey = new String(data, 13, 32, StandardCharsets.US_ASCII);
        devId = new String(data, FIXED_LENGTH, data.length - FIXED_LENGTH, StandardCharsets.US_ASCII).replace("\u0000", "");
    }

    private static String version(byte[] data, int offset) {
        return (data[offset] & 0xFF) + "." + (data[offset + 1] & 0xFF);
    }
}
