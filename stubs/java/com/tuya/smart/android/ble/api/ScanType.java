// Stand-in for the Tuya BLE SDK's ScanType (not served by any registry): NORMAL reports raw adverts,
// SINGLE parses them into Tuya BLE devices.
package com.tuya.smart.android.ble.api;

public enum ScanType {
    NORMAL,
    SINGLE
}
