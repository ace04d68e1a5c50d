/*
 * Tracks one BLE device identified by devId and uuid and forwards its data-point updates and
 * online status to a single IDevListener. The constructor subscribes to three sources: the BLE
 * notify listener, the SDK event bus, and two device MQTT listeners for mesh online status and
 * mesh dp results. Mesh, Zigbee and MQTT events are filtered by comparing the event's mesh device
 * with this device's cached parent id and node id before anything is forwarded. Status is
 * recomputed in notifyStatusChanged by merging local BLE status with cloud status. onDestroy
 * undoes every subscription; unregisterDevListener only detaches the listener and the BLE notify
 * callback.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.WiFiOperateController;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.interior.event.BLELinkEvent;
import com.tuya.smart.interior.event.BLELinkEventModel;
import com.tuya.smart.interior.event.DevUpdateEvent;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.interior.event.DeviceUpdateEvent;
import com.tuya.smart.interior.event.DeviceUpdateEventModel;
import com.tuya.smart.interior.event.MeshRelationUpdateEvent;
import com.tuya.smart.interior.event.MeshRelationUpdateEventModel;
import com.tuya.smart.interior.event.SubDeviceRelationUpdateEvent;
import com.tuya.smart.interior.event.SubDeviceRelationUpdateEventModel;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEvent;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public final class TuyaBleMonitor implements NetWorkStatusEvent, BLELinkEvent, DevUpdateEvent, DeviceUpdateEvent, MeshRelationUpdateEvent, SubDeviceRelationUpdateEvent, ZigbeeSubDevDpUpdateEvent {

    private static final String TAG = "TuyaBleMonitor";
    /**
     * Identifier that every incoming event is matched against.
     */
    private String devId;
    private String uuid;
    /**
     * The single consumer of updates; it stays null until registerDevListener, and every
     * forwarding path checks for null first.
     */
    private IDevListener listener;
    private String deviceName = "";
    /**
     * Bridges BLE notifications into onDpUpdate, so they pass through the same empty-payload
     * filter as MQTT and Zigbee updates.
     */
    private BleDpListener bleNotifyListener = new BleDpListener() {
        @Override
        public void onUnregister() {
        }

        @Override
        public void onDpUpdate(String s) {
            TuyaBleMonitor.this.onDpUpdate(s);
        }
    };

    /**
     * Receives every MeshDpResultBean published through the device list manager; handleDpResult
     * keeps only the ones for this device.
     */
    private DeviceMqttListener<MeshDpResultBean> dpResultListener = new DeviceMqttListener<MeshDpResultBean>() {
        @Override
        public void onResult(MeshDpResultBean data) {
            onDpResult(data);
        }

        public void onDpResult(MeshDpResultBean result) {
            handleDpResult(result);
        }
    };


    /**
     * Receives every mesh online/offline batch; handleMeshOnlineStatus decides whether this
     * device's node is in it.
     */
    private DeviceMqttListener<MeshOnlineStatusBean> meshStatusListener = new DeviceMqttListener<MeshOnlineStatusBean>() {
        public void onMeshOnlineStatus(MeshOnlineStatusBean result) {
            handleMeshOnlineStatus(result);
        }

        @Override
        public void onResult(MeshOnlineStatusBean data) {
            onMeshOnlineStatus(data);
        }
    };

    private ITuyaDeviceListManager deviceListManager;
    /**
     * Records whether the BLE notify listener is currently registered, so a later online link
     * event can register it again.
     */
    private boolean registered;

    public TuyaBleMonitor(String devId, String uuid) {
        this.devId = devId;
        this.uuid = uuid;
        // The return value is kept so that a failed registration is retried when the device comes
        // online.
        registered = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(uuid, bleNotifyListener);
        TuyaSdk.getEventBus().register(this);
        // Without a DeviceService there is no device list manager, and the two MQTT listeners are
        // never registered.
        DeviceService deviceService = ServiceLocator.getService(DeviceService.class);
        if (deviceService != null) {
            deviceListManager = deviceService.getDeviceListManager();
        }
        // If the device is not in the cache, deviceName keeps its initial value and cached data is
        // not uploaded.
        DeviceBean bean = ModuleBusiness.INSTANCE.getDeviceBean(this.devId);
        String mParentId = "";
        String mNodeId = "";
        if (bean != null) {
            mParentId = bean.getParentId();
            mNodeId = bean.getNodeId();
            deviceName = bean.getName();
            logMonitor("TuyaBleMonitor() called with: devId = [" + devId + "], uuid = [" + uuid + "], mParentId= " + mParentId
                    + ", mDeviceName=" + deviceName + ", mNodeId = " + mNodeId + ",meshId  = " + bean.getMeshId());
            // Cached data is uploaded right away only when the network is up; otherwise the
            // NetWorkStatusEventModel handler uploads it once the network returns.
            if (NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext())) {
                TuyaBleManager.INSTANCE.uploadCacheData(this.devId);
            }
        }
        if (deviceListManager != null) {
            deviceListManager.registerDeviceMqttListener(MeshOnlineStatusBean.class, meshStatusListener);
            deviceListManager.registerDeviceMqttListener(MeshDpResultBean.class, dpResultListener);
        }
    }

    /**
     * Forwards a status change only when the reporting mesh is this device's parent and this
     * device's node id appears in the online or the offline list. A node that went offline matters
     * as much as one that came online.
     */
    private void handleMeshOnlineStatus(MeshOnlineStatusBean bean) {
        logMonitor("MQ_25_MeshOnlineStatusUpdateBean: bean online = " + bean.getOnline() + ",offline = " + bean.getOffline() + ", meshId = " + bean.getMeshId() + ", devId = " + bean.getDevId());
        DeviceBean bleBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (bleBean == null) return;
        // The mesh id is looked up as a device so its devId can be compared with this device's
        // parent id.
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(bean.getMeshId());
        if (parentBean == null) {
            return;
        }
        if (TextUtils.equals(getParentDevId(), parentBean.getDevId())) {
            List list = new ArrayList();
            if (bean.getOffline() != null) {
                list.addAll(bean.getOffline());
            }
            if (bean.getOnline() != null) {
                list.addAll(bean.getOnline());
            }
            // Example: online ["01","02"], offline ["05"], node id "05" gives a match,
            // notifyStatusChanged runs once and the loop stops.
            for (String ln : (List<String>) list) {
                if (TextUtils.equals(bleBean.getNodeId(), ln)) {
                    notifyStatusChanged();
                    break;
                }
            }
        }
    }

    /**
     * Passes the dps on only when the mesh is this device's parent and the result names this
     * device itself; results for sibling nodes on the same mesh are dropped.
     */
    private void handleDpResult(MeshDpResultBean bean) {
        logMonitor("on_MQ_4_Result: bean " + bean.getMeshId() + ", dps = " + bean.getDps() + ", devId = " + bean.getDevId());
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(bean.getMeshId());
        if (parentBean == null) return;
        if (TextUtils.equals(getParentDevId(), parentBean.getDevId())
                && TextUtils.equals(bean.getDevId(), devId)) {
            onDpUpdate(bean.getDps());
        }
    }

    /**
     * Merges the two sources: local BLE status wins when it is online, otherwise the cloud status
     * decides. The listener receives only the merged boolean.
     */
    private void notifyStatusChanged() {
        int devstatus = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId);
        // status 12 counts as locally online
        boolean isLocalOnline = devstatus == 12;
        // Cloud status is queried only when the device is not locally online.
        boolean mergeStatus = isLocalOnline ? true : WiFiOperateController.INSTANCE.isBleDeviceCloudOnline(devId);
        logMonitor("notifyStatusChanged: mergeStatus = " + mergeStatus + ", isLocalOnline = " + isLocalOnline + ", device = " + deviceName
                + ", uuid = " + uuid + ",listener = " + listener);
        if (null != listener) {
            listener.onStatusChanged(devId, mergeStatus);
        }
    }

    /**
     * Read from the device cache on each call, so it reflects parent changes made after
     * construction; an unknown device yields an empty id.
     */
    private String getParentDevId() {
        DeviceBean mDeviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        String mParentId = "";
        if (mDeviceBean != null) {
            mParentId = mDeviceBean.getParentId();
        }
        return mParentId;
    }

    /**
     * Leaves the event bus and MQTT subscriptions in place. A later online BLELinkEventModel for
     * this device re-registers the notify listener because registered is false.
     */
    public void unregisterDevListener() {
        logMonitor("unregisterDevListener: ");
        registered = false;
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(uuid, bleNotifyListener);
        listener = null;
    }

    public void registerDevListener(IDevListener listener) {
        logMonitor("registerDevListener: listener = " + listener);
        this.listener = listener;
    }

    /**
     * Null, empty or "{}" payloads are dropped, so the listener only sees updates that carry at
     * least one data point.
     */
    public void onDpUpdate(final String dps) {
        logMonitor("onDpUpdate() called with: dps = [" + dps + "], name = " + deviceName + ", mIDevListener = " + listener);
        if (listener != null && !TextUtils.isEmpty(dps) && !TextUtils.equals(dps, "{}")) {
            listener.onDpUpdate(devId, dps);
        }
    }

    /**
     * Call this to fully release the monitor; it removes every subscription the constructor made,
     * plus the listener.
     */
    public void onDestroy() {
        logMonitor("onDestroy: ");
        listener = null;
        registered = false;
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(uuid, bleNotifyListener);
        TuyaSdk.getEventBus().unregister(this);
        if (deviceListManager != null) {
            deviceListManager.unRegisterDeviceMqttListener(MeshOnlineStatusBean.class, meshStatusListener);
            deviceListManager.unRegisterDeviceMqttListener(MeshDpResultBean.class, dpResultListener);
        }
    }

    public void logMonitor(String msg) {
        L.i(TAG, msg);
        // Each message also goes to the in-memory BLE log under the "local_monitor" key, not just
        // to logcat.
        BleLogRegistry.INSTANCE.appendLog("local_monitor", msg);
    }

    @Override
    public void onEvent(NetWorkStatusEventModel event) {
        if (event.isAvailable()) {
            TuyaBleManager.INSTANCE.uploadCacheData(devId);
        }
        if (null != listener) {
            listener.onNetworkStatusChanged(devId, event.isAvailable());
        }
    }

    @Override
    public void onEvent(BLELinkEventModel bleLinkEventModel) {
        logMonitor("onEvent() called with: bleLinkEventModel = [" + bleLinkEventModel + "]");
        // Re-registration is attempted only for an online event for this device, and only if the
        // earlier registration failed or was undone.
        if (bleLinkEventModel.isOnline() && TextUtils.equals(bleLinkEventModel.getDevId(), devId)) {
            if (!registered) {
                registered = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(uuid, bleNotifyListener);
            }
        }
        // Online and offline link events for this device both trigger a status recompute.
        if (null != listener && TextUtils.equals(bleLinkEventModel.getDevId(), devId)) {
            notifyStatusChanged();
        }
    }

    @Override
    public void onEventMainThread(DevUpdateEventModel devUpdateEventModel) {
        // This reacts to updates of the parent gateway, not of the device itself, because the
        // merged status depends on the parent.
        if (TextUtils.equals(devUpdateEventModel.getDevId(), getParentDevId())) {
            logMonitor("DevUpdateEventModel() called with: event = [" + devUpdateEventModel.getGwId() + "], devId = " + devUpdateEventModel.getDevId()
                    + ",name = " + deviceName + ",listener = " + listener);
            notifyStatusChanged();
        }

    }

    @Override
    public void onEventMainThread(DeviceUpdateEventModel deviceUpdateEventModel) {
        logMonitor("DeviceUpdateEventModel:  event = " + deviceUpdateEventModel.getDevId() + ", model = " + deviceUpdateEventModel.getMode());
        // Filters to this device; with no listener attached the event is ignored entirely.
        if (!TextUtils.equals(deviceUpdateEventModel.getDevId(), devId) || listener == null) {
            return;
        }
        // Mode 1 reports removal, mode 2 reports changed device info, and any other mode is
        // ignored.
        if (deviceUpdateEventModel.getMode() == 1) {
            listener.onRemoved(devId);
        } else if (deviceUpdateEventModel.getMode() == 2) {
            listener.onDevInfoUpdate(devId);
        }

    }

    // mesh
    @Override
    public void onEventMainThread(MeshRelationUpdateEventModel meshUpdateEvent) {
        DeviceBean ble = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (ble == null) return;
        String cids = meshUpdateEvent.getCids();
        // Cids arrive as one comma-separated string; a match with this device's node id triggers a
        // single status recompute.
        String[] cidList = cids.split(",");
        for (String cid : cidList) {
            if (TextUtils.equals(cid, ble.getNodeId())) {
                notifyStatusChanged();
                break;
            }
        }
    }

    @Override
    public void onEventMainThread(SubDeviceRelationUpdateEventModel meshRelationUpdateEvent) {
        // Any relation change that names this device triggers a status recompute, whatever its
        // type or mesh.
        L.d("TuyaBleMonitor", "SubDeviceRelationUpdateEventModel event meshId = "
                + meshRelationUpdateEvent.getMeshId() + ", devId = " + meshRelationUpdateEvent.getDevId() + ",type = " + meshRelationUpdateEvent.getType());
        if (TextUtils.equals(meshRelationUpdateEvent.getDevId(), devId)) {
            notifyStatusChanged();
        }
    }

    @Override
    public void onEventMainThread(ZigbeeSubDevDpUpdateEventModel zigbeeSubDevDpUpdateEvent) {
        logMonitor("ZigbeeSubDevDpUpdateEventModel: bean " + zigbeeSubDevDpUpdateEvent.getMeshId() + ", dps = "
                + zigbeeSubDevDpUpdateEvent.getDps() + ", devId = " + zigbeeSubDevDpUpdateEvent.getDevId()
                + ", name = " + deviceName + ", mIDevListener = " + listener);
        // Same parent-and-device filter as handleDpResult, applied to Zigbee sub-device data
        // points.
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(zigbeeSubDevDpUpdateEvent.getMeshId());
        if (parentBean == null) return;
        if (TextUtils.equals(getParentDevId(), parentBean.getDevId())
                && TextUtils.equals(zigbeeSubDevDpUpdateEvent.getDevId(), devId)) {
            onDpUpdate(zigbeeSubDevDpUpdateEvent.getDps());
        }
    }

}
