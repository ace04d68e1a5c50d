// Stand-in for the vendor's com.tuya.crypto.Manufacture (the GATT service/notify UUIDs and the
// manufacturer id of its devices); only the members the in-repo code calls. The values are this
// stand-in's own (derived from the constants' names), not the vendor's.
package com.tuya.crypto;

import java.util.UUID;

public class Manufacture {
    public enum UUIDType {
        SERVICE, NOTIFY
    }

    private static final Manufacture INSTANCE = new Manufacture();

    public static Manufacture getInstance() {
        return INSTANCE;
    }

    public UUID getUuid(UUIDType type) {
        return UUID.nameUUIDFromBytes(("Manufacture." + type.name()).getBytes());
    }

    /** A 15-bit id, so it compares equal to the id read from a frame. */
    public int getManufacturerId() {
        return "Manufacture.MANUFACTURER_ID".hashCode() & 0x7FFF;
    }
}
