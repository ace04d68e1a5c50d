// Stand-in for the Tuya BLE SDK's BleConfigType (not served by any registry). The type strings are
// this stand-in's own values (the constant's name in lower case), not the vendor's.
package com.tuya.smart.android.ble.api;

public enum BleConfigType {
    PROVIDER_SINGLE_BLE,
    CONFIG_TYPE_SINGLE,
    CONFIG_TYPE_WIFI;

    public String getType() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
