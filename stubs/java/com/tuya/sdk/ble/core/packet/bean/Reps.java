// Stand-in for the Tuya BLE SDK's Reps (the decoded data of one device reply, base of the *Rep beans; not
// served by any registry). The reply layouts are this stand-in's own (the device is not rebuilt),
// not the vendor's. A reply with no fields of its own always decodes.
package com.tuya.sdk.ble.core.packet.bean;

public class Reps {
    protected boolean success;

    public boolean success() {
        return success;
    }

    /** Reads this reply's fields from its data; data too short leaves it unsuccessful. */
    public void parse(byte[] data) {
        success = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + "}";
    }
}
