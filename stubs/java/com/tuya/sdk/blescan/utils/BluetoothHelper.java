// Stand-in for the Tuya BLE scan library's BluetoothHelper (not served by any registry): the platform
// Bluetooth adapter's state and switches.
package com.tuya.sdk.blescan.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

@SuppressWarnings("deprecation")
public final class BluetoothHelper {
    private BluetoothHelper() {
    }

    public static boolean isBleSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean openBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.enable();
    }

    public static boolean closeBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.disable();
    }

    /** The bond state of the device with this address (BluetoothDevice.BOND_*), BOND_NONE without an adapter. */
    public static int getBondState(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return BluetoothDevice.BOND_NONE;
        }
        return adapter.getRemoteDevice(mac).getBondState();
    }
}
