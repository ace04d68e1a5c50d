// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// told when the Bluetooth radio is switched on or off.
package com.tuya.sdk.blelib.connect.listener;

public abstract class BluetoothStateListener {
    public abstract void onBluetoothStateChanged(boolean openOrClosed);
}
