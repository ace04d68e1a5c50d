// Missing from the first commit; written from its callers (PacketCodec, the OTA data models,
// DataChannelController): the checksums the BLE packets and OTA files carry. Checksum.calculate
// and Checksum.compute callers point at crc16 here.
package com.tuya.smart.common;

import java.util.zip.CRC32;

public final class ChecksumUtil {
    private ChecksumUtil() {
    }

    /** CRC-16 (poly 0xA001 reflected, init 0xFFFF), two bytes, high byte first. */
    public static byte[] crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /** Sum of the unsigned bytes. */
    public static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }

    public static int crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
