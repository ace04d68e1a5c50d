// Stand-in for the Tuya BLE SDK's OTAFileRep (a device's reply on the OTA file it already holds:
// bytes taken and their CRC-32; not served by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class OTAFileRep {
    public int alreadyLength;
    public int alreadyCRC32;
}
