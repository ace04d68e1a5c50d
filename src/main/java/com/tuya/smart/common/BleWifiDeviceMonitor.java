/*
 * Tracks one device reachable over both Wi-Fi and BLE and forwards its events to a single outside
 * IDevListener. Data points from BLE notifications go straight through, while Wi-Fi callbacks
 * arrive via innerDevListener, registered on the device. BLE link events from the SDK event bus
 * retry the BLE notify registration and report online state. That state counts the device as
 * online while its cloud or local link is up. release undoes every registration and clears the
 * listeners, and events that arrive while no outside listener is set are logged or skipped.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.event.BLELinkEvent;
import com.tuya.smart.interior.event.BLELinkEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class BleWifiDeviceMonitor implements DeviceMonitor, BLELinkEvent {
    private static final String TAG = "BleWifiDeviceMonitor";
    private IDevListener devListener;
    /**
     * Forwards BLE dp notifications under this monitor's devId, not an id taken from the
     * notification.
     */
    private BleDpListener bleNotifyListener = new BleDpListener() {
        @Override
        public void onDpUpdate(String dps) {
            if (devListener != null) {
                L.i(TAG, "onNotifyDpStatus: update dps");
                devListener.onDpUpdate(devId, dps);
            } else {
                L.e(TAG, "mIDevListener is null --- " + BleWifiDeviceMonitor.this);
            }
        }

        @Override
        public void onUnregister() {

        }
    };
    /**
     * Records whether the BLE notify registration succeeded, so onEvent can retry a failed one
     * later.
     */
    private boolean bleListenerRegistered;
    private String devId;
    private String uuid;

    private IDevListener innerDevListener = new IDevListener() {
        @Override
        public void onDevInfoUpdate(String devId) {
            if (devListener != null) {
                devListener.onDevInfoUpdate(devId);
            }
        }

        @Override
        public void onDpUpdate(String devId, String dpStr) {
            if (devListener != null) {
                DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
                if (deviceBean != null) {
                    // Drops dp updates while the device is neither cloud nor locally online; when
                    // no device bean is found the update still goes through.
                    if (!deviceBean.isCloudOnline() && !deviceBean.getIsLocalOnline()) {
                        return;
                    }
                }
                devListener.onDpUpdate(devId, dpStr);
            }
        }

        @Override
        public void onRemoved(String devId) {
            if (devListener != null) {
                devListener.onRemoved(devId);
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            L.d(TAG, "WIFI onStatusChanged() called with: devId = [" + devId + "], online = [" + online + "] this = " + this + ", mIDevListener= " + devListener);
            // On Wi-Fi offline it queues a BLE connect task for this device, passing its id as a
            // one-element JSON array, even when no outside listener is set.
            if (!online) {
                List<String> devIdList = new ArrayList<>();
                devIdList.add(devId);
                TuyaBleManager.INSTANCE.addConnectTask(JSON.toJSONString(devIdList));
            }
            if (devListener != null) {
                devListener.onStatusChanged(devId, online);
            }
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            if (devListener != null) {
                devListener.onNetworkStatusChanged(devId, status);
            }
        }


    };
    private ITuyaDevice tuyaDevice;

    /**
     * Registers on the event bus first, then for BLE notifications, then the Wi-Fi listener; a
     * null device leaves only the BLE and event-bus paths.
     */
    public BleWifiDeviceMonitor(String devId, String uuid, ITuyaDevice tuyaDevice) {
        L.d(TAG, "BleWifiDeviceMonitor() called with: devId = [" + devId + "], uuid = [" + uuid + "] this = " + BleWifiDeviceMonitor.this);
        TuyaSdk.getEventBus().register(this);
        this.devId = devId;
        this.uuid = uuid;
        bleListenerRegistered = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(this.uuid, bleNotifyListener);
        this.tuyaDevice = tuyaDevice;

        if (this.tuyaDevice != null) {
            this.tuyaDevice.registerDevListener(innerDevListener);
        }
    }

    @Override
    public void release() {
        TuyaSdk.getEventBus().unregister(this);
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(uuid, bleNotifyListener);
        bleListenerRegistered = false;
        // With devListener null, any late callback from the BLE or device side forwards nothing.
        devListener = null;
        innerDevListener = null;
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }
    }

    public void setDevListener(IDevListener devListener) {
        this.devListener = devListener;
    }

    @Override
    public void onEvent(BLELinkEventModel bleLinkEventModel) {
        L.d(TAG, "BLELinkEventModel  isOnline = " + bleLinkEventModel.isOnline() + ",devId = " + bleLinkEventModel.getDevId() + ", mIDevListener = " + devListener);
        // Events for other devices never touch registration; only a matching online event retries
        // a failed one.
        if (bleLinkEventModel.isOnline() && TextUtils.equals(bleLinkEventModel.getDevId(), devId)) {
            if (!bleListenerRegistered) {
                bleListenerRegistered = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(uuid, bleNotifyListener);
            }
        }
        if (devListener != null) {
            if (TextUtils.equals(bleLinkEventModel.getDevId(), devId)) {
                boolean online = bleLinkEventModel.isOnline();
                // A BLE offline event is reported as online if the device bean still shows cloud
                // or local online, so losing BLE alone does not mark the device offline.
                if (!online) {
                    DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
                    if (deviceBean != null) {
                        if (deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline()) {
                            online = true;
                        }
                    }
                }
                devListener.onStatusChanged(devId, online);
            }
        }
    }
}
