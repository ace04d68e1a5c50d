// Stand-in for the Tuya BLE SDK's OTAOffsetRep (the device's reply naming the file offset it wants next;
// not served by any registry). Its layout is this stand-in's own, not the vendor's: a big-endian int.
package com.tuya.sdk.ble.core.packet.bean;

public class OTAOffsetRep extends Reps {
    public int offset;

    @Override
    public void parse(byte[] data) {
        success = data.length >= 4;
        if (success) {
            offset = java.nio.ByteBuffer.wrap(data).getInt();
        }
    }
}
