// Missing from the first commit; written from its callers (the BLE controllers, BaseConnect,
// DataChannelController): the GATT services and characteristics they talk to. The device is not
// rebuilt, so these are the stand-in's own values (UUID.nameUUIDFromBytes of each constant's name),
// not the vendor's.
package com.tuya.smart.common;

import java.util.UUID;

public class BleGattUuids {
    public static final UUID SERVICE_UUID = uuid("SERVICE_UUID");
    public static final UUID CHARACTERISTIC_UUID = uuid("CHARACTERISTIC_UUID");
    public static final UUID CHAR_UUID = uuid("CHAR_UUID");
    public static final UUID NOTIFY_SERVICE_UUID = uuid("NOTIFY_SERVICE_UUID");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = uuid("NOTIFY_CHARACTERISTIC_UUID");
    public static final UUID DATA_CHAR_UUID = uuid("DATA_CHAR_UUID");
    public static final UUID DATA_CHANNEL_UUID = uuid("DATA_CHANNEL_UUID");
    public static final UUID OTA_SERVICE_UUID = uuid("OTA_SERVICE_UUID");
    public static final UUID OTA_CHARACTERISTIC_UUID = uuid("OTA_CHARACTERISTIC_UUID");
    public static final UUID DEFAULT_SERVICE = uuid("DEFAULT_SERVICE");
    public static final UUID SERVICE_CONFIG = uuid("SERVICE_CONFIG");
    public static final UUID SERVICE_DATA = uuid("SERVICE_DATA");
    public static final UUID CHAR_CONFIG_NOTIFY = uuid("CHAR_CONFIG_NOTIFY");
    public static final UUID CHAR_CONFIG_WRITE = uuid("CHAR_CONFIG_WRITE");
    public static final UUID CHAR_DATA_NOTIFY = uuid("CHAR_DATA_NOTIFY");
    public static final UUID CHAR_DATA_WRITE = uuid("CHAR_DATA_WRITE");

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }
}
