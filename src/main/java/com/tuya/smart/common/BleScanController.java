/*
 * Drives a BLE scan for a caller-supplied TyBleScanResponse and turns advertisements into
 * ScanDeviceBean results. With the NORMAL scan type, each raw advertisement is reported as it is.
 * Otherwise, BleScanParser output is deduplicated by uuid in the controller's own bound and
 * unbound lists. New unbound devices are also added to DeviceScanCache and reported, while new
 * bound devices go to ResetDeviceManager instead of the caller. startScan resets the lists and
 * cache and installs the response and scan type; stopScan drops the response so later results are
 * not delivered.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@TargetApi(18)
public final class BleScanController {
    private static final String LOG_TAG = "tyble_Scanner";
    private static BleScanController instance;
    private static final int SCAN_DURATION = 1000 * 30;
    /**
     * Read on every scan callback; only NORMAL changes the behavior, and every other type takes
     * the parsed path.
     */
    private ScanType scanType = ScanType.SINGLE;
    /**
     * Synchronized wrappers. The callback also holds the class lock while it searches and adds, so
     * two callbacks for the same uuid cannot both pass the search.
     */
    private List<BLEScanDevBean> unbindList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
    private List<BLEScanDevBean> bindList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());

    private BleScanController() {
    }

    public static synchronized BleScanController getInstance() {
        if (instance == null) {
            instance = new BleScanController();
        }
        return instance;
    }

    private TyBleScanResponse response;
    private LeScanResponse lescanResponse = new LeScanResponse() {
        @Override
        public void onDeviceFounded(ScanLeBean leBean) {
            // Raw results skip parsing and the lists, so the same device can be reported many
            // times.
            if (scanType == ScanType.NORMAL) {
                reportLegacyDevice(leBean);
                return;
            }
            BLEScanDevBean bean = BleScanParser.parse(leBean.name, leBean.address, leBean.rssi, leBean.scanRecord);
            if (bean == null) {
                return;
            }
            synchronized (BleScanController.class) {

                if (bean.isBind) {
                    boolean handled = updateExistingDevice(bean, bindList);
                    if (handled) {
                        return;
                    }
                }

                if (!bean.isBind) {
                    boolean handled = updateExistingDevice(bean, unbindList);
                    if (handled) {
                        return;
                    }
                }

                if (!bean.isBind) {
                    // new device, only for unbind list
                    unbindList.add(bean);
                    DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                    reportScanDevice(bean);
                } else {
                    // Bound devices are kept only to suppress repeats and to check for reset; the
                    // caller never receives them.
                    bindList.add(bean);
                    ResetDeviceManager.INSTANCE.checkDeviceForReset(bean);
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
     * The name is left empty, and id and uuid both carry devUuId. A category other than the two
     * mapped values leaves the config type unset.
     */
    private synchronized void reportScanDevice(BLEScanDevBean bean) {
        if (response != null) {
            ScanDeviceBean deviceBean = new ScanDeviceBean();
            deviceBean.setId(bean.devUuId);
            deviceBean.setName("");
            deviceBean.setProviderName(BleConfigType.PROVIDER_SINGLE_BLE.getType());

            if (bean.category == 0x64) {
                deviceBean.setConfigType(BleConfigType.CONFIG_TYPE_SINGLE.getType());
            } else if (bean.category == 0xc8) {
                deviceBean.setConfigType(BleConfigType.CONFIG_TYPE_WIFI.getType());
            }

            deviceBean.setUuid(bean.devUuId);
            deviceBean.setMac(bean.mac);

            deviceBean.setProductId(bean.productId);
            // Builds a two-bit flag with isProductKey as the high bit and support5G as the low
            // bit. isProductKey true with support5G false gives "10", which parses to 2; both true
            // gives 3.
            String flagString = (bean.support5G ? "1" : "0");
            if (bean.isProductKey) {
                flagString = "1" + flagString;
            } else {
                flagString = "0" + flagString;
            }
            int flag = Integer.parseInt(flagString, 2);
            deviceBean.setFlag(flag);
            deviceBean.setIsbind(bean.isBind);
            response.onResult(deviceBean);
        }
    }

    /**
     * Sends the address, name and hex-encoded scan record with isbind false, without any parsing.
     */
    private synchronized void reportLegacyDevice(ScanLeBean leBean) {

        if (response != null) {
            ScanDeviceBean deviceBean = new ScanDeviceBean();
            deviceBean.setMac(leBean.address);
            deviceBean.setIsbind(false);
            deviceBean.setName(leBean.name);
            deviceBean.setData(ByteUtils.toHexString(leBean.scanRecord));
            response.onResult(deviceBean);
        }
    }

    /**
     * Returns true when the uuid is already listed, overwriting the stored entry only if its
     * address has changed; false means the caller must add the bean.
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

    private ScanRequest scanRequest = new ScanRequest.Builder()
            .setType(FilterTypeEnum.ADD)
            .setDuration(SCAN_DURATION)
            .setResponse(lescanResponse)
            .build();

    /**
     * The lists and DeviceScanCache are cleared before the request is added, so every device found
     * in this scan is reported again even if an earlier scan saw it. The given duration replaces
     * the 30-second default for this scan and later ones until changed.
     */
    public void startScan(int durationMs, ScanType type, TyBleScanResponse response) {
        this.response = response;
        this.scanType = type;
        scanRequest.setDuration(durationMs);
        unbindList.clear();
        bindList.clear();
        DeviceScanCache.INSTANCE.clearCache();
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    public void stopScan() {
        // response is cleared first, so callbacks that arrive after this call are dropped by the
        // null checks in both report methods.
        this.response = null;
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

    /**
     * Only the controller's unbound list is emptied; the DeviceScanCache copy and bindList stay,
     * so those unbound devices are reported again when next seen.
     */
    public void clearUnbindList() {
        unbindList.clear();
    }


}
