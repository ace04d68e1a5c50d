// Stand-in for the Tuya BLE SDK's native library BLEJniLib (not served by any registry), in Java;
// only the members the included com.tuya files call.
package com.tuya.ble.jni;

public final class BLEJniLib {
    private BLEJniLib() {
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) of the first length bytes of an OTA packet. */
    public static int crc4otaPackage(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
