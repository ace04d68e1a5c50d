// Stand-in for the Tuya BLE SDK's ITuyaBleManager (not served by any registry): the BLE manager API,
// with the members com.tuya.smart.common.TuyaBleManagerImpl implements.
package com.tuya.smart.android.ble;

import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleLogCallback;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;

import java.util.List;
import java.util.Map;

public interface ITuyaBleManager {
    void connectBleDevice(List<BleConnectBuilder> devList);

    void disconnectLinkedIds(List<String> devIds);

    void startBleConfig(long homeId, String uuid, Map<String, Object> map, ITuyaBleConfigListener listener);

    void stopBleConfig(String uuid);

    void readBleRssi(String devId, BleRssiListener listener);

    void registerDeviceConnectStatus(String devId, BleConnectStatusListener listener);

    void unregisterDevcieConnectStatus(String devId);

    void postDataChannel(String devId, String cmd, DataChannelListener listener);

    void registerBusinessLog(BleLogCallback logCallback);

    void unregisterBusinessLog(BleLogCallback logCallback);

    boolean isBleLocalOnline(String devId);

    String getDeviceAllDps(String devId);

    void startBleOta(String devId, int version, String md5, String content, OnBleUpgradeListener bleUpgradeListener);

    void notifyNoneForScan();

    int getConfigDeviceFlag(String uuid);

    void addScanLinkTaskIds(String taskId);

    void cancelBleOta(String uuid);

    String scanFilter(byte[] scanRecord, String address, String name);
}
