// Stand-in for the Tuya BLE library's BluetoothUtils (not served by any registry); only the
// members the in-repo com.tuya files call, over the platform BluetoothAdapter.
package com.tuya.sdk.blelib.utils;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothUtils {
    private BluetoothUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
