/*
 * Runs a 30-second BLE scan through TuyaBleScanner and sorts parsed advertisements into the bound
 * and unbound lists held by DeviceScanCache. BleScanParser parses each result. If the device's
 * uuid is already in its list, only that entry is refreshed; a new device is appended, and the
 * registered BleScanListener is told which list grew. parseDevice applies the same sorting to
 * advertisements passed in from outside, but it replaces any earlier entry instead of updating it.
 * stopScan also empties the cache, while stopScanKeepCache leaves it in place.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.Iterator;
import java.util.List;

@TargetApi(18)
public final class BleDeviceScanner {
    private static final String LOG_TAG = "tyble_Scanner";
    private static BleDeviceScanner instance;
    private static final int SCAN_DURATION = 1000 * 30;

    private BleDeviceScanner() {
    }

    public static synchronized BleDeviceScanner getInstance() {
        if (instance == null) {
            instance = new BleDeviceScanner();
        }
        return instance;
    }

    /**
     * Callback shared by every scan this singleton starts. It must be declared before scanRequest,
     * because field initializers run in source order and the request captures it.
     */
    private LeScanResponse response = new LeScanResponse() {
        @Override
        public void onDeviceFounded(ScanLeBean device) {
            BLEScanDevBean bean = BleScanParser.parse(device.name, device.address, device.rssi, device.scanRecord);
            if (bean == null) {
                return;
            }
            L.i(LOG_TAG, "address = " + device.address + ", name = " + device.name + "\uff0ccategory = " + bean.category + ",deviceType = " + bean.deviceType);

            // Only the list that matches the bind flag is searched; a uuid that is present in the
            // other list is not looked at.
            if (bean.isBind) {
                boolean handled = updateExistingDevice(bean, DeviceScanCache.INSTANCE.mBindDeviceList);
                if (handled) {
                    return;
                }
            }
            if (!bean.isBind) {
                boolean handled = updateExistingDevice(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                if (handled) {
                    return;
                }
            }

            // Reached only for a uuid not already in its list. The listener is called only here,
            // so refreshing a known device produces no callback.
            if (!bean.isBind) {
                DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                L.d(LOG_TAG, "foundDevice to unbind list." + bean.toString());
                if (listener != null) {
                    listener.onUnbindDeviceFound();
                }
            } else {
                DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mBindDeviceList);
                L.d(LOG_TAG, "foundDevice to bind list." + bean.toString());
                if (listener != null) {
                    listener.onBindDeviceFound();
                }
            }
        }

        @Override
        public void onScanStart() {
            L.d(LOG_TAG, "onScanStart() called");
        }

        @Override
        public void onScanCancel() {
            L.d(LOG_TAG, "onScanCancel() called");
        }

        @Override
        public void onScanStop() {
            L.d(LOG_TAG, "onScanStop() called");
        }
    };

    /**
     * Unlike the scan callback, this removes any existing entry with the same uuid and appends the
     * new bean, so the latest advertisement replaces the old one. Bound devices are also passed to
     * ResetDeviceManager.checkDeviceForReset before being cached. Only unbound beans are returned;
     * bound ones and unparseable input give null.
     */
    private BLEScanDevBean processScanResult(BLEScanDevBean curBean) {
        if (curBean == null) return null;
        L.d(LOG_TAG, "onDeviceFounded() curBean  = " + curBean);

        if (!curBean.isBind) {
            removeDeviceByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            return curBean;
        } else {
            removeDeviceByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mBindDeviceList);
            ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
            return null;
        }
    }

    /**
     * Stops at the first uuid match and overwrites the stored entry from the new bean only when
     * the addresses differ, so the list object keeps its place. Returns false when nothing
     * matches, which tells the caller to add the bean.
     */
    private boolean updateExistingDevice(BLEScanDevBean bean, List<BLEScanDevBean> list) {
        boolean found = false;
        for (BLEScanDevBean item : list) {
            if (item.isDevUUIDEquals(bean)) {
                found = true;
                if (!item.isAddressEquals(bean)) {
                    item.copyObj(bean);
                }
                break;
            }
        }
        return found;
    }

    /**
     * Uses an iterator so every matching entry can be removed during the loop without a
     * ConcurrentModificationException; TextUtils.equals treats two nulls as equal.
     */
    private void removeDeviceByUuid(String devUuId, List<BLEScanDevBean> list) {
        Iterator<BLEScanDevBean> iterator = list.iterator();
        while (iterator.hasNext()) {
            BLEScanDevBean curDev = iterator.next();
            if (TextUtils.equals(curDev.devUuId, devUuId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the first entry whose uuid matches, or null.
     */
    private BLEScanDevBean findDeviceByUuid(String devUuId, List<BLEScanDevBean> list) {
        for (BLEScanDevBean curDev : list) {
            if (TextUtils.equals(curDev.devUuId, devUuId)) {
                return curDev;
            }
        }
        return null;
    }

    /**
     * Can be called without a running scan. It goes through processScanResult rather than the
     * callback, so no listener is notified.
     */
    public BLEScanDevBean parseDevice(String devName, String macAddress, int rssi, byte[] data) {
        BLEScanDevBean curBean = BleScanParser.parse(devName, macAddress, rssi, data);
        return processScanResult(curBean);
    }

    private ScanRequest scanRequest = new ScanRequest.Builder()
            .setType(FilterTypeEnum.ADD)
            .setDuration(SCAN_DURATION)
            .setResponse(response)
            .build();
    private BleScanListener listener;

    public void setListener(BleScanListener listener) {
        this.listener = listener;
    }

    public interface BleScanListener {
        void onUnbindDeviceFound();

        void onBindDeviceFound();
    }

    /**
     * Removes a device that has just been bound from the unbound device cache
     * and notifies the listener.
     *
     * @param devUuId uuid of the bound device
     */
    public void onDeviceBound(String devUuId) {
        L.d(LOG_TAG, "updateCacheDataForBindSuccessDev " + devUuId);
        BLEScanDevBean devBean = findDeviceByUuid(devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);
        if (devBean != null) {
            DeviceScanCache.INSTANCE.mUnbindDeviceList.remove(devBean);
            L.d(LOG_TAG, "remove... ");
            // onUnbindDeviceFound is reused here to signal that the unbound list has shrunk.
            if (listener != null) {
                listener.onUnbindDeviceFound();
            }
        } else {
            L.d(LOG_TAG, "updateCacheDataForBindSuccessDev ... none find.");
        }
    }

    public void startScan() {
        L.d(LOG_TAG, "start:scan ");
        // The duration is set again on every start because all scans reuse the same request
        // object.
        scanRequest.setDuration(SCAN_DURATION);
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    public void stopScan() {
        L.d(LOG_TAG, "stop.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
        // The request is removed first and DeviceScanCache is then emptied; stopScanKeepCache
        // below skips this clearing step.
        DeviceScanCache.INSTANCE.clearCache();
    }

    public void stopScanKeepCache() {
        L.d(LOG_TAG, "stopWithNoneClearCache.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

}
