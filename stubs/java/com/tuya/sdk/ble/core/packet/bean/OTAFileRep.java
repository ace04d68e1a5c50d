// Stand-in for the Tuya BLE SDK's OTAFileRep (a device's reply on the OTA file it already holds:
// bytes taken and their CRC-32; not served by any registry). Its layout is this stand-in's own, not
// the vendor's: a state byte (0 accepted), then bytes taken and their CRC-32 as big-endian ints.
package com.tuya.sdk.ble.core.packet.bean;

public class OTAFileRep extends Reps {
    public int state;
    public int alreadyLength;
    public int alreadyCRC32;

    @Override
    public void parse(byte[] data) {
        success = data.length >= 9;
        if (success) {
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data);
            state = buffer.get() & 0xFF;
            alreadyLength = buffer.getInt();
            alreadyCRC32 = buffer.getInt();
        }
    }
}
