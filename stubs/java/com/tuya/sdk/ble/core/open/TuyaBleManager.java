// Stand-in for the Tuya BLE SDK's TuyaBleManager (its BLE manager singleton; not served by any
// registry); only the members the com.tuya files call: the current home id, and a facade over
// com.tuya.smart.common.ConnectManager (the SDK's own connection manager) for connect tasks, dp
// listeners, dps, unbind/reset, config, RSSI, data channel and OTA.
package com.tuya.sdk.ble.core.open;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.common.BleChannelCache;
import com.tuya.smart.common.BleDpListener;
import com.tuya.smart.common.ConnectManager;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;

import java.util.List;
import java.util.Map;

public enum TuyaBleManager {
    INSTANCE;

    private volatile long homeId;

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    private ConnectManager connect() {
        return ConnectManager.getInstance();
    }

    /** idJson: a JSON array of device ids to connect. */
    public void addConnectTask(String idJson) {
        connect().addConnectTask2(idJson);
    }

    public void connectBleDevice(List<BleConnectBuilder> devList) {
        connect().connectDevices(devList);
    }

    public void disconnectLinkedIds(List<String> devIds) {
        connect().disconnectDevices(devIds);
    }

    /** False when the device has no controller yet (not connected). */
    public boolean registerOnBLENotifyListener(String uuid, BleDpListener listener) {
        return connect().setDataListener(uuid, listener);
    }

    public void unregisterBLENotifyListener(String uuid, BleDpListener listener) {
        connect().removeDataListener(uuid, listener);
    }

    /** 10 not connected, 11 configuring, 12 connected. */
    public int getBleDeviceStatus(String devId) {
        return connect().getConnectState(devId);
    }

    public void publishDps(String devId, String dps, String uuid, IResultCallback callback) {
        connect().publishDps(devId, dps, uuid, callback);
    }

    public void removeDevice(String uuid, IResultCallback callback) {
        connect().unbindDevice(uuid, callback);
    }

    public void resetFactory(String uuid, IResultCallback callback) {
        connect().resetDevice(uuid, callback);
    }

    /** The name is the cloud's: renamed through the device's cloud handle (the parent only relays). */
    public void renameDevice(String parentId, String devId, String name, IResultCallback callback) {
        ITuyaDevice device = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);
        if (device == null) {
            callback.onError("DEVICE_NOT_EXISTS", "device not found");
            return;
        }
        device.renameDevice(name, callback);
    }

    public void configTuyaBleDevice(long homeId, String uuid, Map<String, Object> params, ITuyaBleConfigListener listener) {
        setHomeId(homeId);
        connect().startUnboundDeviceConfig(uuid, params, listener);
    }

    public void configCancel(String uuid) {
        connect().stopConfig(uuid);
    }

    public void requestRssi(String devId, BleRssiListener listener) {
        connect().readRssi(devId, listener);
    }

    public void addBleConnectStatsListener(String devId, BleConnectStatusListener listener) {
        connect().setConnectStatusListener(devId, listener);
    }

    public void removeBleConnectStatsListener(String devId) {
        connect().removeConnectStatusListener(devId);
    }

    public void sendDataChannelCommand(String devId, String cmd, DataChannelListener listener) {
        connect().controlDataChannel(devId, cmd, listener);
    }

    public String getAllDpsStatus(String devId) {
        return connect().getDpsJson(devId);
    }

    public void deviceFirmwareUpgrade(String devId, int version, String md5, String content, OnBleUpgradeListener listener) {
        connect().startBleUpgrade(devId, version, md5, content, listener);
    }

    public void notifyNoneForScan() {
        connect().notifyNoneForScan();
    }

    /** 1 when the unbound device advertises 5 GHz Wi-Fi support, else 0. */
    public int getConfigFlag(String uuid) {
        return connect().getSupport5G(uuid);
    }

    /** Uploads the dps the device recorded while offline (the BLE channel cache). */
    public void uploadCacheData(String devId) {
        new BleChannelCache().setDeviceAndUploadHistory(devId);
    }
}
