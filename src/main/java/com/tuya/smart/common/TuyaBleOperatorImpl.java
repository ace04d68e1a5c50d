/*
 * Implements ITuyaBleOperator as a thin pass-through layer. Scanning goes to the BleScanController
 * singleton, connections and connection-status listeners go to NormalBleConnectManager, and
 * adapter and bond queries go to BluetoothHelper. RSSI reads go to the client held by
 * BleClientManager. The class keeps no state of its own, so every instance behaves the same.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.NormalBleConnectManager;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blescan.utils.BluetoothHelper;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

public class TuyaBleOperatorImpl implements ITuyaBleOperator {
    public TuyaBleOperatorImpl() {
    }

    @Override
    public void clearLeCache() {
        // Empties the scan cache first and then the controller's unbind list; nothing else is
        // reset.
        DeviceScanCache.INSTANCE.clearCache();

        BleScanController.getInstance().clearUnbindList();
    }

    @Override
    public boolean closeBluetooth() {
        return BluetoothHelper.closeBluetooth();
    }

    @Override
    public void connectBleDevice(String mac, LeConnectResponse callback) {
        NormalBleConnectManager.INSTANCE.connectBleDevice(mac, callback);
    }

    @Override
    public void disconnectBleDevice(String macAddress) {
        NormalBleConnectManager.INSTANCE.disconnectBleDevice(macAddress);
    }

    @Override
    public int getBondState(String mac) {
        return BluetoothHelper.getBondState(mac);
    }

    @Override
    public boolean isBleSupported() {
        return BluetoothHelper.isBleSupported();
    }

    @Override
    public boolean isBluetoothOpened() {
        return BluetoothHelper.isBluetoothEnabled();
    }

    @Override
    public boolean openBluetooth() {
        return BluetoothHelper.openBluetooth();
    }

    @Override
    public void readBluetoothRssi(String address, BleRssiListener listener) {
        // Adapts the client's response to BleRssiListener. Code 0 becomes true and any other code
        // becomes false, and the RSSI value is passed through unchanged, even when it is null.
        BleClientManager.getInstance().getClient().readRssi(address, new BleReadRssiResponse() {

            public void onRssiResult(int code, Integer data) {
                // A null listener is allowed; the read still runs and its result is discarded.
                if (listener != null) {
                    listener.onResult(code == 0 ? true : false, data);
                }
            }

            @Override
            public void onResponse(int code, Integer data) {
                // The client calls onResponse, which only forwards to onRssiResult, where the
                // conversion is done.
                onRssiResult(code, data);
            }

        });

    }

    @Override
    public void registerBleConnectStatus(String mac, LeConnectStatusResponse response) {
        NormalBleConnectManager.INSTANCE.registerBleConnectStatus(mac, response);
    }

    @Override
    public void startLeScan(int scan_time, ScanType type, TyBleScanResponse response) {
        // scan_time and type are forwarded unchanged, with no validation in this class.
        BleScanController.getInstance().startScan(scan_time, type, response);
    }

    @Override
    public void stopLeScan() {
        BleScanController.getInstance().stopScan();
    }

    @Override
    public void unregisterBleConnectStatus(String mac) {
        NormalBleConnectManager.INSTANCE.unregisterBleConnectStatus(mac);
    }
}
