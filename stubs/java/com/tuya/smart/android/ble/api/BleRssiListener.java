// Stand-in for the Tuya BLE SDK's BleRssiListener (not served by any registry): the result of one RSSI read.
package com.tuya.smart.android.ble.api;

public interface BleRssiListener {
    void onResult(boolean success, int rssi);
}
