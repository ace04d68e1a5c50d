/*
 * Keeps data-point records for one device in a persistent string set and uploads them in batches.
 * saveDpsToCache and saveToCache turn each record into JSON and add it to the set stored under the
 * current deviceId. uploadHistory takes the whole set out of storage, parses it back and hands it
 * to uploadToServer. uploadToServer sends up to 100 records at a time and, on success, calls
 * itself with the records still left. Failed batches are written back under deviceId, so deviceId
 * must be set before saving or uploading.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.smart.android.base.mmkv.manager.MMKVManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 离线数据缓存
 */
public class BleChannelCache {

    private static final String TAG = "tyble_ChannelData";
    /**
     * Persistent store whose keys are device ids and whose values are sets of JSON-serialized
     * BatchDps records.
     */
    private MMKVManager cacheStore = new MMKVManager(TuyaSdk.getApplication(), "ble_channel_cache_data_V2");
    private BleBusiness uploader = new BleBusiness();

    /**
     * Key for every cache read and write; uploadHistory does nothing while it is empty.
     */
    private String deviceId;

    private String sessionId;

    /**
     * Sends one batch per call, and the success callback recurses with the shrunken dpsList. So
     * 250 records go out as 100, 100 and 50, followed by a call with an empty list that only logs
     * the end.
     */
    private void uploadToServer(final String deviceId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(TAG, "uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        logCache("[cache] uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        final List<DataParseBean.BatchDps> batch = takeUploadBatch(dpsList);
        if (batch.size() == 0) {
            L.d(TAG, "[upload] data upload over");
            logCache("[upload] data upload over");
        } else {
            logCache("[upload] uploadToServer size = " + batch.size() + ", data = " + JSON.toJSONString(batch));
            uploader.reportBatchDps(deviceId, deviceId, JSON.toJSONString(batch), new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, Boolean result, String apiName) {
                    onUploadFailed(bizResponse, result, apiName);
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, Boolean result, String apiName) {
                    onUploadSucceeded(bizResponse, result, apiName);
                }

                public void onUploadFailed(BusinessResponse bizResponse, Boolean result, String apiName) {
                    // Records rejected with "ILLEGAL" are dropped. Any other failure puts the
                    // batch back into the cache so that a later uploadHistory retries it. Records
                    // still left in dpsList after a failure are also put back into the cache.
                    if (!TextUtils.equals(bizResponse.getErrorCode(), "ILLEGAL")) {
                        saveToCache(batch);
                    }
                    saveToCache(dpsList);
                    logCache("[upload][ERROR] size = " + batch.size() + ",  msg = " + bizResponse.getErrorCode() + "  " + bizResponse.getErrorMsg());
                }

                public void onUploadSucceeded(BusinessResponse bizResponse, Boolean result, String apiName) {
                    L.d(TAG, "upload bleDeviceDpReport  onSuccess " + result);

                    // takeUploadBatch has already removed the sent records from dpsList, so this
                    // call picks up the next batch.
                    uploadToServer(deviceId, dpsList);
                    logCache("[upload][SUCCESS] upload size = " + batch.size() + "： upload result " + result);

                    L.d(TAG, "[upload][SUCCESS] upload size = " + batch.size() + "： upload result " + result);

                }

            });

        }
    }

    /**
     * Removes up to 100 records from the front of dpsList and returns them, so the caller's list
     * shrinks by the batch size; null or empty input yields an empty list.
     */
    private List<DataParseBean.BatchDps> takeUploadBatch(List<DataParseBean.BatchDps> dpsList) {
        if (dpsList == null || dpsList.size() == 0) {
            return new ArrayList<>();
        }
        int count = dpsList.size() > 100 ? 100 : dpsList.size();
        List<DataParseBean.BatchDps> batch = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            batch.add(dpsList.remove(0));
        }
        return batch;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public void saveDpsToCache(int dpsTime, String dpsValue) {
        DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
        // A dpsTime of 0 is replaced by the current time in whole seconds; any other value is
        // stored as given.
        batchDps.setDpsTime(String.valueOf(dpsTime == 0 ? System.currentTimeMillis() / 1000 : dpsTime));
        batchDps.setDps(dpsValue);
        L.d(TAG, "saveDpsToCache: batchDps = " + batchDps);
        List<DataParseBean.BatchDps> list = new ArrayList<>();
        list.add(batchDps);
        saveToCache(list);
    }


    /**
     * Unlike setDeviceInfo, this also uploads whatever is already cached for the new device.
     */
    public synchronized void setDeviceAndUploadHistory(final String deviceId) {
        this.deviceId = deviceId;
        uploadHistory();
    }

    /**
     * 设置设备信息
     */
    public void setDeviceInfo(String devId, String sessionId) {
        this.deviceId = devId;
        this.sessionId = sessionId;
    }

    /**
     * sessionId is set only by setDeviceInfo, so it stays null if only setDeviceAndUploadHistory
     * was called.
     */
    private void logCache(String message) {
        BleLogRegistry.INSTANCE.appendLog(sessionId, message);
    }


    /**
     * Records are stored as JSON strings in a set, so a record whose JSON equals one already
     * cached is kept only once. The key is the deviceId field, not anything inside the records.
     */
    synchronized void saveToCache(List<DataParseBean.BatchDps> batchDps) {
        if (batchDps == null || batchDps.size() == 0) {
            return;
        }
        HashSet<String> list = null;
        try {
            // A failed read is logged and treated as an empty cache, so the new records are still
            // written.
            list = (HashSet<String>) cacheStore.getStringSet(deviceId, new HashSet<String>());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null) {
            list = new HashSet<>();
        }
        for (DataParseBean.BatchDps item : batchDps) {
            list.add(JSON.toJSONString(item));
        }
        cacheStore.putStringSet(deviceId, list);
    }

    public synchronized void uploadHistory() {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // The key is removed before uploading, so each cached record is sent once per call; failed
        // batches come back through saveToCache.
        HashSet<String> list = (HashSet<String>) cacheStore.getStringSet(deviceId, new HashSet<String>());
        cacheStore.remove(deviceId);
        if (list == null || list.size() <= 0) {
            L.d(TAG, "uploadHistory: no cache data need upload");
            return;
        }
        List<DataParseBean.BatchDps> dpsList = new ArrayList<>(list.size());
        // A HashSet keeps no order, so records are uploaded in no particular time order.
        for (String item : list) {
            dpsList.add(JSON.parseObject(item, DataParseBean.BatchDps.class));
        }
        uploadToServer(deviceId, dpsList);
    }
}
