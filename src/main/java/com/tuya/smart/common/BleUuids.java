// Missing from the first commit; written from its caller (BleCommandSender): the three GATT
// service/characteristic pairs commands are written to. The values are this code's own
// (UUID.nameUUIDFromBytes of each constant's name), not the vendor's.
package com.tuya.smart.common;

import java.util.UUID;

public class BleUuids {
    public static final UUID primaryService = UUID.nameUUIDFromBytes("primaryService".getBytes());
    public static final UUID primaryCharacteristic = UUID.nameUUIDFromBytes("primaryCharacteristic".getBytes());
    public static final UUID secondaryService = UUID.nameUUIDFromBytes("secondaryService".getBytes());
    public static final UUID secondaryCharacteristic = UUID.nameUUIDFromBytes("secondaryCharacteristic".getBytes());
    public static final UUID tertiaryService = UUID.nameUUIDFromBytes("tertiaryService".getBytes());
    public static final UUID tertiaryCharacteristic = UUID.nameUUIDFromBytes("tertiaryCharacteristic".getBytes());
}
