// Stand-in for the Tuya BLE SDK's NormalBleConnectManager (not served by any registry): plain GATT
// connections to any BLE device by MAC, over the shared BluetoothClient of BleClientManager.
package com.tuya.sdk.ble.core.manager;

import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.common.BleClientManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum NormalBleConnectManager {
    INSTANCE;

    private final Map<String, BleConnectStatusListener> statusListeners = new ConcurrentHashMap<>();

    public void connectBleDevice(String mac, final LeConnectResponse callback) {
        BleClientManager.getInstance().getClient().connect(mac, new BleConnectOptions.Builder().build(),
                (code, profile) -> {
                    if (callback != null) {
                        callback.onResponse(code);
                    }
                });
    }

    public void disconnectBleDevice(String mac) {
        BleClientManager.getInstance().getClient().disconnect(mac);
    }

    public void registerBleConnectStatus(String mac, final LeConnectStatusResponse response) {
        unregisterBleConnectStatus(mac);
        BleConnectStatusListener listener = new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String address, int status) {
                response.onConnectStatusChanged(address, status);
            }
        };
        statusListeners.put(mac, listener);
        BleClientManager.getInstance().getClient().registerConnectStatusListener(mac, listener);
    }

    public void unregisterBleConnectStatus(String mac) {
        BleConnectStatusListener listener = statusListeners.remove(mac);
        if (listener != null) {
            BleClientManager.getInstance().getClient().unregisterConnectStatusListener(mac, listener);
        }
    }
}
