/*
 * Wraps a device that can be reached over both Wi-Fi and BLE behind the ITuyaDevice interface.
 * Most calls are delegated to a Wi-Fi device object built from devId at construction, and they do
 * nothing when that object is null. publishDps picks a channel on each call from the device bean's
 * online flags, network availability and the BLE status reported by TuyaBleManager. removeDevice
 * and resetFactory run on Wi-Fi first and, only after that succeeds, repeat the action over BLE
 * using uuid. Device listeners go through a lazily created BleWifiDeviceMonitor, which is released
 * by unRegisterDevListener or onDestroy.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.android.network.TuyaSmartNetWork;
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

public class TuyaWifiBleDevice implements ITuyaDevice {
    /**
     * BLE-side identifier, passed to TuyaBleManager for publishing, removal and factory reset.
     * devId, by contrast, keys the bean lookup and the BLE status queries.
     */
    private String uuid;
    private String devId;
    private final static  String TAG = "tyble_TuyaWifiDevice";
    /**
     * Target for nearly all delegated calls; it is also handed to the monitor when the monitor is
     * created.
     */
    private ITuyaDevice wifiDevice;
    /**
     * Created on the first registerDevListener call and set back to null on release, so a later
     * registration builds a fresh monitor.
     */
    private BleWifiDeviceMonitor monitor;


    public TuyaWifiBleDevice(String devId, String uuid) {
        L.d(TAG, "TuyaWiFiBleDevice() called with: devId = [" + devId + "], uuid = [" + uuid + "]");
        this.devId = devId;
        this.uuid = uuid;
        // This may leave wifiDevice null; every method checks for that before using it.
        wifiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);
    }

    @Override
    public void getDataPointStat(DataPointTypeEnum dataPointType, long offset, int limit, String lastRowkey, IGetDataPointStatCallback iGetDataPointStatCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDataPointStat(dataPointType, offset, limit, lastRowkey, iGetDataPointStatCallback);
        }
    }

    @Override
    public void getDeviceProperty(IPropertyCallback<Map> iPropertyCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDeviceProperty(iPropertyCallback);
        }
    }

    @Override
    public void getDp(String dpids, IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.getDp(dpids, callback);
        }
    }

    @Override
    public void getDpList(List<String> dpids, IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.getDpList(dpids, callback);
        }
    }

    @Override
    public void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> dpsId, IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.getInitiativeQueryDpsInfoWithDpsArray(dpsId, callback);
        }
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy() called");

        // The monitor is released before the Wi-Fi device is destroyed. It is then nulled, so a
        // registration after destroy starts over instead of reusing a released monitor.
        if (monitor != null) {
            monitor.release();
            monitor = null;
        }
        if (wifiDevice != null) {
            wifiDevice.onDestroy();
        }
    }

    @Override
    public void publishCommands(Map<String, Object> dps, IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.publishCommands(dps, callback);
        }
    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {
        L.i(TAG, "publishDps:" + dps + " this " + this);
        // The bean is fetched on every call, so the channel choice follows the latest online
        // flags. A missing bean fails the callback with "device not found" without trying either
        // channel.
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            // Wi-Fi is chosen when the phone has a network and the device is virtual, cloud online
            // or locally online. Example: with the network up, cloud and local offline and BLE
            // status 12, the call goes to BLE. With the network down and BLE status not 12, it
            // still falls back to Wi-Fi below.
            if (NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext()) && (deviceBean.isVirtual() || deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline())
            ) {
                L.d(TAG, "publishDps: wifi publish channel cloudOnline = " + deviceBean.isCloudOnline() + ", localOnline = " + deviceBean.getIsLocalOnline());
                // If wifiDevice is null here, nothing is sent and the callback receives no result.
                if (wifiDevice != null) {
                    wifiDevice.publishDps(dps, callback);
                }
            }else if (TuyaBleManager.INSTANCE.getBleDeviceStatus(devId) == 12) {
                L.d(TAG, "publishDps: ble channel");
                // The BLE path addresses the device by uuid rather than by devId.
                TuyaBleManager.INSTANCE.publishDps(devId, dps, uuid, callback);
            } else {
                L.d(TAG, "publishDps:  error channel");
                if (wifiDevice != null) {
                    wifiDevice.publishDps(dps, callback);
                }
            }
        } else {
            if (callback != null) {
                callback.onError("error", "device not found");
            }
        }
    }

    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum publishMode, IResultCallback callback) {
        // This overload skips channel selection and always goes through the Wi-Fi device with the
        // given mode.
        if (wifiDevice != null) {
            wifiDevice.publishDps(dps, publishMode, callback);
        }
    }

    @Override
    public void queryData(String reqType, IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.queryData(reqType, callback);
        }
    }

    @Override
    public void registerDevListener(IDevListener iDevListener) {
        L.d(TAG, "registerDevListener() called with: iDevListener = [" + iDevListener + "]");
        // The monitor is built only once, with the current wifiDevice, which may be null. Later
        // calls just pass the new listener to setDevListener.
        if (monitor == null) {
            monitor = new BleWifiDeviceMonitor(devId, uuid, wifiDevice);
        }
        monitor.setDevListener(iDevListener);
    }

    @Override
    public void registerDeviceListener(IDeviceListener iDeviceListener) {
        // Unlike registerDevListener, this listener goes directly to the Wi-Fi device and not
        // through the monitor.
        if (wifiDevice != null) {
            wifiDevice.registerDeviceListener(iDeviceListener);
        }
    }

    @Override
    public void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback iTuyaDeviceUpgradeStatusCallback) {
        if (wifiDevice != null) {
            wifiDevice.registerUpgradeStatusListener(iTuyaDeviceUpgradeStatusCallback);
        }
    }

    @Override
    public void registerWarnMessageListener(IWarningMsgListener iWarningMsgListener) {
        if (wifiDevice != null) {
            wifiDevice.registerWarnMessageListener(iWarningMsgListener);
        }
    }

    @Override
    public void removeDevice(final IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.removeDevice(new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    // A Wi-Fi failure is forwarded unchanged, and no BLE removal is attempted.
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess() {
                    // BLE removal is tried only when the Wi-Fi removal succeeded and the BLE
                    // status is 12. Its outcome is ignored, and the caller's onSuccess fires at
                    // once without waiting for it.
                    boolean bleOnline = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId) == 12;
                    if (bleOnline) {
                        TuyaBleManager.INSTANCE.removeDevice(uuid, new IResultCallback() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        } else {
            // Unlike most delegates, a null wifiDevice here reports an error instead of doing
            // nothing.
            if (callback != null) {
                callback.onError("error", "not found device");
            }
        }
    }

    @Override
    public void renameDevice(String name, final IResultCallback callback) {
        if (wifiDevice != null) {
            // The wrapper only guards against a null caller callback; results pass through
            // unchanged.
            wifiDevice.renameDevice(name, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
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

    @Override
    public void requestWifiSignal(WifiSignalListener wifiSignalListener) {
        if (wifiDevice != null) {
            wifiDevice.requestWifiSignal(wifiSignalListener);
        }
    }

    @Override
    public void resetFactory(final IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.resetFactory(new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess() {
                    // Same pattern as removeDevice: a BLE reset by uuid follows only a successful
                    // Wi-Fi reset when the BLE status is 12. Its result neither delays nor changes
                    // the caller's success.
                    boolean bleOnline = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId) == 12;
                    if (bleOnline) {
                        TuyaBleManager.INSTANCE.resetFactory(uuid, new IResultCallback() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError("error", "not found device");
            }
        }
    }

    @Override
    public void saveDeviceProperty(String key, String value, IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.saveDeviceProperty(key, value, iResultCallback);
        }
    }

    @Override
    public void unRegisterDevListener() {
        // wifiDevice is left alone, so delegated calls keep working after listeners are
        // unregistered.
        if (monitor != null) {
            monitor.release();
            monitor = null;
        }
    }

    @Override
    public void updateIcon(File file, IResultCallback iResultCallback) {
        // Reports "device not found" when wifiDevice is null, unlike saveDeviceProperty above,
        // which then does nothing.
        if (wifiDevice != null) {
            wifiDevice.updateIcon(file, iResultCallback);
        } else {
            if (iResultCallback != null) {
                iResultCallback.onError("error", "device not found");
            }
        }
    }
}
