/*
 * Holds one lazily built BluetoothClient, made with the SDK application, that all BLE code shares
 * through getInstance.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.smart.sdk.TuyaSdk;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleClientManager {
    private static BleClientManager instance;

    private BluetoothClient client;

    private BleClientManager() {
        client = new BluetoothClient(TuyaSdk.getApplication());
    }

    /**
     * Synchronized so two threads cannot both build a client.
     */
    public static synchronized BleClientManager getInstance() {
        if (instance == null) {
            instance = new BleClientManager();
        }
        return instance;
    }

    public BluetoothClient getClient() {
        return client;
    }
}
