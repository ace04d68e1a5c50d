// Stand-in for the Tuya BLE SDK's BleConnectStatusListener (not served by any registry): told when a
// managed device's connection state changes (state names as the controllers send them, e.g. "CONNECTED").
package com.tuya.smart.android.ble.api;

public interface BleConnectStatusListener {
    void onConnectStatusChanged(String devId, String state);
}
