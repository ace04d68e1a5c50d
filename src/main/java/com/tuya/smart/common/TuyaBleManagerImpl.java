/*
 * Adapts the ITuyaBleManager interface to a BLE manager singleton. Almost every method passes its
 * arguments unchanged to INSTANCE, sometimes under a different method name, and this class holds
 * no state of its own. Log callbacks go to BleLogRegistry instead. The online check first looks at
 * the device bean from ModuleBusiness. scanFilter parses a raw advertisement into a JSON
 * description of a device that can be configured.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleLogCallback;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Map;

public class TuyaBleManagerImpl implements ITuyaBleManager {

    @Override
    public void connectBleDevice(List<BleConnectBuilder> devList) {
        TuyaBleManager.INSTANCE.connectBleDevice(devList);
    }

    @Override
    public void disconnectLinkedIds(List<String> devIds) {
        TuyaBleManager.INSTANCE.disconnectLinkedIds(devIds);
    }

    @Override
    public void startBleConfig(long homeId, String uuid, Map<String, Object> map, ITuyaBleConfigListener listener) {
        TuyaBleManager.INSTANCE.configTuyaBleDevice(homeId, uuid, map, listener);
    }

    @Override
    public void stopBleConfig(String uuid) {
        // Cancellation is keyed by uuid, the same key startBleConfig received.
        TuyaBleManager.INSTANCE.configCancel(uuid);
    }

    @Override
    public void readBleRssi(String devId, BleRssiListener listener) {
        TuyaBleManager.INSTANCE.requestRssi(devId, listener);
    }

    @Override
    public void registerDeviceConnectStatus(String devId, BleConnectStatusListener listener) {
        TuyaBleManager.INSTANCE.addBleConnectStatsListener(devId, listener);
    }

    @Override
    public void unregisterDevcieConnectStatus(String devId) {
        TuyaBleManager.INSTANCE.removeBleConnectStatsListener(devId);
    }

    @Override
    public void postDataChannel(String devId, String cmd, DataChannelListener listener) {
        TuyaBleManager.INSTANCE.sendDataChannelCommand(devId, cmd, listener);
    }

    @Override
    public void registerBusinessLog(BleLogCallback logCallback) {
        // Only one log callback is held, so a new registration replaces the previous one.
        BleLogRegistry.INSTANCE.setLogCallback(logCallback);
    }

    @Override
    public void unregisterBusinessLog(BleLogCallback logCallback) {
        // Clears the callback regardless of the argument, so unregistering any callback removes
        // whichever one is current.
        BleLogRegistry.INSTANCE.setLogCallback(null);
    }

    @Override
    public boolean isBleLocalOnline(String devId) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        // A virtual device counts as online without asking the BLE layer.
        if (deviceBean != null && deviceBean.isVirtual()) {
            return true;
        }
        int deviceStatus = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId);
        // Any device status other than 12 means the device is not locally online.
        return deviceStatus == 12;
    }

    @Override
    public String getDeviceAllDps(String devId) {
        return TuyaBleManager.INSTANCE.getAllDpsStatus(devId);
    }

    @Override
    public void startBleOta(String devId, int version, String md5, String content, OnBleUpgradeListener bleUpgradeListener) {
        TuyaBleManager.INSTANCE.deviceFirmwareUpgrade(devId, version, md5, content, bleUpgradeListener);
    }

    @Override
    public void notifyNoneForScan() {
        TuyaBleManager.INSTANCE.notifyNoneForScan();
    }

    @Override
    public int getConfigDeviceFlag(String uuid) {
        return TuyaBleManager.INSTANCE.getConfigFlag(uuid);
    }

    @Override
    public void addScanLinkTaskIds(String taskId) {
        TuyaBleManager.INSTANCE.addConnectTask(taskId);
    }

    @Override
    public void cancelBleOta(String uuid) {
    }

    @Override
    public String scanFilter(byte[] scanRecord, String address, String name) {
        // Returns null when the advertisement does not parse into a device. Otherwise the JSON
        // sets both id and uuid to the parsed uuid and leaves name empty.
        BLEScanDevBean bleScanDevBean = BleDeviceScanner.getInstance().parseDevice(name, address, 0, scanRecord);
        if (null != bleScanDevBean) {
            String uuid = bleScanDevBean.devUuId;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", uuid);
            jsonObject.put("name", "");

            jsonObject.put("providerName", BleConfigType.PROVIDER_SINGLE_BLE.getType());
            jsonObject.put("configAction", "action_config");
            int category = bleScanDevBean.category;

            // Categories 100 and 200 select the single-BLE or Wi-Fi config type; any other
            // category leaves configType out of the JSON entirely.
            if (category == 100) {
                jsonObject.put("configType", BleConfigType.CONFIG_TYPE_SINGLE.getType());
            } else if (category == 200) {
                jsonObject.put("configType", BleConfigType.CONFIG_TYPE_WIFI.getType());
            }
            jsonObject.put("mac", bleScanDevBean.mac);
            jsonObject.put("uuid", uuid);
            jsonObject.put("productId", bleScanDevBean.productId);

            String top = bleScanDevBean.isProductKey ? "1" : "0";
            String bottom = "0";
            if (bleScanDevBean.support5G) {
                bottom = "1";
            }

            // flag packs two bits, with isProductKey as the high bit and support5G as the low bit.
            // A product key without 5G gives "10", which parses to 2; both set gives 3, and
            // neither gives 0.
            int flag = Integer.parseInt(top + bottom, 2);
            jsonObject.put("flag", flag);

            return jsonObject.toJSONString();
        }

        return null;
    }

}
