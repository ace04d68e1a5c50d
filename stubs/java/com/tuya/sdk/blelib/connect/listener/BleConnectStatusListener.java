// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// status is a BluetoothProfile state (2 connected, 0 disconnected).
package com.tuya.sdk.blelib.connect.listener;

public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
