// Stand-in for the Tuya BLE SDK's ITuyaBleOperator (not served by any registry): plain BLE operations
// (adapter, scan, GATT connect), with the members com.tuya.smart.common.TuyaBleOperatorImpl implements.
package com.tuya.smart.android.ble;

import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

public interface ITuyaBleOperator {
    void clearLeCache();

    boolean closeBluetooth();

    void connectBleDevice(String mac, LeConnectResponse callback);

    void disconnectBleDevice(String macAddress);

    int getBondState(String mac);

    boolean isBleSupported();

    boolean isBluetoothOpened();

    boolean openBluetooth();

    void readBluetoothRssi(String address, BleRssiListener listener);

    void registerBleConnectStatus(String mac, LeConnectStatusResponse response);

    void startLeScan(int scan_time, ScanType type, TyBleScanResponse response);

    void stopLeScan();

    void unregisterBleConnectStatus(String mac);
}
