// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// status is 0x10 (16) when the link is up, 0x20 (32) when it is down.
package com.tuya.sdk.blelib.connect.listener;

public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
