/*
 * Implements the device interface for a BLE device known by devId and uuid. Many queries answer
 * "not support" at once or do nothing. publishDps routes by device kind: virtual devices update
 * stored status through VirtualBleDeviceHelper, while real ones go over local BLE when status is
 * 12, then through the gateway when the cloud reports them online, and otherwise fail as offline.
 * removeDevice and resetFactory call the cloud device object first and run the BLE manager step
 * only after it succeeds. A listener hub is created by registerDevListener and dropped in
 * onDestroy.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.WiFiOperateController;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.home.sdk.api.IWarningMsgListener;
import com.tuya.smart.home.sdk.callback.ITuyaDeviceUpgradeStatusCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.WifiSignalListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TuyaBleDevice implements com.tuya.smart.sdk.api.ITuyaDevice {
    private static final String TAG = "tyble_TuyaDevice";

    /**
     * devId keys the ModuleBusiness bean lookup, BLE status checks and cloud device objects, while
     * uuid goes to the BLE manager for publish, remove and reset.
     */
    private String devId;
    private String uuid;
    /**
     * Null until registerDevListener; every use checks for null, so without a registered listener,
     * log lines and dp updates go nowhere.
     */
    private TuyaBleMonitor listenerHub;

    public TuyaBleDevice(String devId, String uuid) {
        this.devId = devId;
        this.uuid = uuid;
    }


    @Override
    public void getDataPointStat(DataPointTypeEnum mode, long startTime, int count, String dpId, IGetDataPointStatCallback callback) {
        // Unsupported operations fail through the callback right away and do nothing when it is
        // null.
        if (callback != null) {
            callback.onError("error", "not support");
        }
    }

    @Override
    public void getDeviceProperty(IPropertyCallback<Map> listener) {
        if (listener != null) {
            listener.onError("error", "not support");
        }
    }

    @Override
    public void getDp(String fnData, IResultCallback callback) {
        if (callback != null) {
            callback.onError("error", "not support");
        }
    }

    @Override
    public void getDpList(List<String> dps, IResultCallback callback) {

    }

    @Override
    public void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> list, IResultCallback callback) {

    }

    @Override
    public void onDestroy() {
        // Nulling the hub stops later publishDps logging to it, and a later registerDevListener
        // builds a fresh one.
        if (listenerHub != null) {
            listenerHub.onDestroy();
            listenerHub = null;
        }
    }

    @Override
    public void publishCommands(Map<String, Object> commands, IResultCallback callback) {

    }

    @Override
    public void publishDps(String dpsInfo, IResultCallback callback) {
        L.d(TAG, "TuyaBleDevice publishDps:" + dpsInfo + " this " + this);
        if (listenerHub != null) {
            listenerHub.logMonitor("TuyaBleDevice publishDps:" + dpsInfo + " this " + this);
        }
        // A devId with no bean ends in "device not found" before any channel is tried.
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            if (deviceBean.isVirtual()) {
                // Virtual devices never use the radio; the returned dps string goes to the
                // listener even when empty, and only then decides success or error.
                String dps = VirtualBleDeviceHelper.updateDpStatus(deviceBean.getDevId(), dpsInfo);
                if (listenerHub != null) {
                    listenerHub.onDpUpdate(dps);
                }
                if (callback != null) {
                    // An empty result means the dps were refused and nothing was updated.
                    if (TextUtils.isEmpty(dps)) {
                        callback.onError("error", "no dps or dps is invalid");
                    } else {
                        callback.onSuccess();
                    }
                }
            } else {
                // The local BLE status is checked before cloud presence, so a device reachable
                // both ways is always sent over BLE; the callback passes to the manager unchanged.
                int status = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId);
                // 12: device is connected over the local BLE channel
                if (status == 12) {
                    L.w(TAG, "publishDps: Local Channel");
                    if (listenerHub != null) {
                        listenerHub.logMonitor("publishDps: Local Channel");
                    }
                    TuyaBleManager.INSTANCE.publishDps(devId, dpsInfo, uuid, callback);
                    return;
                } else {
                    // Gateway sending applies only when the BLE check failed and the cloud reports
                    // the device online; otherwise the caller gets "device is offline".
                    if (WiFiOperateController.INSTANCE.isBleDeviceCloudOnline(devId)) {
                        L.w(TAG, "publishDps: WiFi Channel");
                        if (listenerHub != null) {
                            listenerHub.logMonitor("publishDps: WiFi Channel");
                        }
                        WiFiOperateController.INSTANCE.sendDpsByGateway(deviceBean, dpsInfo, callback);
                        return;
                    }
                    if (callback != null) {
                        callback.onError("error", "device is offline");
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onError("error", "device not found");
            }
        }


    }

    @Override
    public void publishDps(String dpsInfo, TYDevicePublishModeEnum publishMode, IResultCallback callback) {

    }

    @Override
    public void queryData(String datapointIds, IResultCallback callback) {

    }

    @Override
    public void registerDevListener(IDevListener devListener) {
        // Repeated registrations reuse one hub, so each new listener goes to the same instance.
        if (listenerHub == null) {
            listenerHub = new TuyaBleMonitor(devId, uuid);
        }
        listenerHub.registerDevListener(devListener);
    }

    @Override
    public void registerDeviceListener(IDeviceListener deviceListener) {

    }

    @Override
    public void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback upgradeStatusListener) {

    }

    @Override
    public void registerWarnMessageListener(IWarningMsgListener warningMsgListener) {

    }

    @Override
    public void removeDevice(IResultCallback resultCallback) {
        // Cloud removal comes first; only after its success is the BLE manager asked to remove by
        // uuid. The caller then gets onSuccess at once, and the BLE outcome is not passed on.
        ITuyaDevice wiFiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);
        if (wiFiDevice != null) {
            wiFiDevice.removeDevice(new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    if (resultCallback != null) {
                        resultCallback.onError(s, s1);
                    }
                }

                @Override
                public void onSuccess() {
                    TuyaBleManager.INSTANCE.removeDevice(uuid, new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                    if (resultCallback != null) {
                        resultCallback.onSuccess();
                    }
                }
            });
        } else {
            if (resultCallback != null) {
                resultCallback.onError("error", "not found device");
            }
        }
    }

    @Override
    public void renameDevice(String name, IResultCallback callback) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "device not found");
            }
            return;
        }

        // When the parent id resolves to a known bean, the rename goes through the BLE manager
        // with parent and child ids; otherwise through the cloud device object.
        if (ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getParentId()) != null) {
            TuyaBleManager.INSTANCE.renameDevice(deviceBean.getParentId(), deviceBean.getDevId(), name, callback);
        } else {
            ITuyaDevice wiFiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);
            if (wiFiDevice != null) {
                wiFiDevice.renameDevice(name, new IResultCallback() {
                    @Override
                    public void onError(String s, String s1) {
                        if (callback != null) {
                            callback.onError(s, s1);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onError("error", "device not found");
                }
            }
        }
    }

    @Override
    public void requestWifiSignal(WifiSignalListener wifiSignalListener) {
        if (wifiSignalListener != null) {
            wifiSignalListener.onError("error", "not support");
        }
    }

    @Override
    public void resetFactory(IResultCallback resultCallback) {
        // Same order as removeDevice: cloud reset, then the BLE reset by uuid, with caller success
        // reported without waiting for the BLE result.
        ITuyaDevice wiFiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);
        if (wiFiDevice != null) {
            wiFiDevice.resetFactory(new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    if (resultCallback != null) {
                        resultCallback.onError(s, s1);
                    }
                }

                @Override
                public void onSuccess() {
                    TuyaBleManager.INSTANCE.resetFactory(uuid, new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                    if (resultCallback != null) {
                        resultCallback.onSuccess();
                    }
                }
            });

        } else {
            if (resultCallback != null) {
                resultCallback.onError("error", "not found device");
            }
        }
    }

    @Override
    public void saveDeviceProperty(String key, String property, IResultCallback callback) {
        if (callback != null) {
            callback.onError("error", "not support");
        }
    }


    @Override
    public void unRegisterDevListener() {
        // Only detaches the listener; the hub instance stays, so a later registration reuses it.
        if (listenerHub != null) {
            listenerHub.unregisterDevListener();
        }
    }

    @Override
    public void updateIcon(File file, IResultCallback callback) {
        ITuyaDevice wiFiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);
        if (wiFiDevice != null) {
            // The caller's callback is handed straight to the cloud device object.
            wiFiDevice.updateIcon(file, callback);
        }
    }

}
