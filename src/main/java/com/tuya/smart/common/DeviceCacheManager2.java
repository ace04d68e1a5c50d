// Missing from the first commit; written from its caller HardwareManager: the in-memory cache of the
// LAN devices the SDK is told of (by device id, with their local keys) and the registry of the
// listeners that hear of LAN devices. Sending a frame goes over the gateway link (GatewayManager).
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceCacheManager2 {
    private static final DeviceCacheManager2 INSTANCE = new DeviceCacheManager2();

    private final Map<String, HgwBean> devices = new LinkedHashMap<>();
    private final Map<String, String> localKeys = new LinkedHashMap<>();

    private final CopyOnWriteArrayList<DevFindCallback> findCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DeviceManagerApi> managerApis = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DevUpdateCallback> updateCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LocalControlApi> localControlApis = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DevResponseCallback> responseCallbacks = new CopyOnWriteArrayList<>();

    private DeviceCacheManager2() {
    }

    public static DeviceCacheManager2 getInstance() {
        return INSTANCE;
    }

    /** The cache is held in memory only, so there is nothing to load. */
    public void init(Context context) {
    }

    /** Empties the cache and tells the DeviceManagerApi listeners. */
    public void clear(Context context) {
        synchronized (devices) {
            devices.clear();
            localKeys.clear();
        }
        for (DeviceManagerApi api : managerApis) {
            api.onClear();
        }
    }

    public void destroy(Context context) {
        clear(context);
    }

    public void cache(HgwBean hgwBean) {
        synchronized (devices) {
            devices.put(hgwBean.getDevId(), hgwBean);
        }
    }

    public void cache(HgwBean hgwBean, String localKey) {
        synchronized (devices) {
            devices.put(hgwBean.getDevId(), hgwBean);
            localKeys.put(hgwBean.getDevId(), localKey);
        }
    }

    /** The local key cached with the device, or null. */
    public String getLocalKey(String devId) {
        synchronized (devices) {
            return localKeys.get(devId);
        }
    }

    public List<HgwBean> getDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices.values());
        }
    }

    /** Drops the device from the cache and ends the link to it. */
    public void remove(String devId) {
        removeFromCache(devId);
        GatewayManager.getInstance().disconnect(devId);
    }

    /** Drops the device from the cache only. */
    public void removeFromCache(String devId) {
        synchronized (devices) {
            devices.remove(devId);
            localKeys.remove(devId);
        }
    }

    public void sendRaw(String devId, int commandCode, byte[] data, LocalControlCallback callback) {
        GatewayManager.getInstance().sendRaw(devId, commandCode, data, callback);
    }

    public void addListener(DevFindCallback listener) {
        findCallbacks.addIfAbsent(listener);
    }

    public void addListener(DeviceManagerApi listener) {
        managerApis.addIfAbsent(listener);
    }

    public void addListener(DevUpdateCallback listener) {
        updateCallbacks.addIfAbsent(listener);
    }

    public void addListener(LocalControlApi listener) {
        localControlApis.addIfAbsent(listener);
    }

    public void addListener(DevResponseCallback listener) {
        responseCallbacks.addIfAbsent(listener);
    }

    public void removeListener(DevFindCallback listener) {
        findCallbacks.remove(listener);
    }

    public void removeListener(DevUpdateCallback listener) {
        updateCallbacks.remove(listener);
    }

    public void removeListener(LocalControlApi listener) {
        localControlApis.remove(listener);
    }
}
