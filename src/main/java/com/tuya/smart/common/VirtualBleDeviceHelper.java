/*
 * Applies data-point updates for virtual devices without a real BLE link. updateDpStatus checks
 * that the dp list builds at least one request, then keeps only entries whose id exists in the
 * device schema and whose value DpValidator accepts. uploadDps reports the filtered values to the
 * server through BleBusiness and merges them into the cached DeviceBean dps. Raw-type values are
 * sent Base64-encoded but cached as given. Non-virtual or unknown devices are skipped, and an
 * empty string is returned for them.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import android.util.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VirtualBleDeviceHelper {

    private static final String TAG = "VirtualBleDeviceHelper";
    /**
     * One shared reporter serves every call; its result callbacks only log.
     */
    private static BleBusiness reporter = new BleBusiness();

    /**
     * 根据DpList更新dp点位。
     */
    public static String updateDpStatus(String devId, String dpList) {

        DeviceBean bean = ModuleBusiness.INSTANCE.getDeviceBean(devId);

        // The label lets an empty build result leave the block early and fall through to the same
        // return "" as a non-virtual device.
        sendDps:
        if (bean != null && bean.isVirtual()) {
            //1. 拼接包
            DpRequestBuilder.DpRequestResult dpRequestResult = DpRequestBuilder.buildRequests(0, devId, dpList);
            List<Integer> dpIdList = dpRequestResult.dpIds;
            if (dpIdList == null || dpRequestResult.dpTypes == null || dpRequestResult.packages == null || dpIdList.size() == 0) {
                L.e(TAG, "sendDps dpIdList is empty");
                break sendDps;
            }

            //2. 校验DpData， 以及dpSchema
            Map<String, SchemaBean> mSchemaMap = bean.getSchemaMap();
            // Parsed into an ordered map so entries are checked in input order; the output maps
            // are plain HashMaps and do not keep that order.
            LinkedHashMap<String, Object> sourceMap = JSON.parseObject(dpList, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            Map<String, Object> dps = new HashMap<>();
            Map<String, Object> rawDps = new HashMap<String, Object>();
            String dpModelStr = null;
            for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
                SchemaBean schemaBean = mSchemaMap.get(String.valueOf(entry.getKey()));
                // Ids missing from the schema are logged and skipped rather than failing the whole
                // update.
                if (schemaBean == null) {
                    L.e(TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");

                } else if (DpValidator.checkDpValue(schemaBean, String.valueOf(entry.getKey()), entry.getValue())) {
                    dps.put(String.valueOf(entry.getKey()), entry.getValue());
                    rawDps.put(String.valueOf(entry.getKey()), entry.getValue());

                    // Raw dps are turned to bytes and Base64-encoded only in the reported copy. The
                    // cached copy keeps the input string.
                    if (TextUtils.equals(DataTypeEnum.RAW.getType(), schemaBean.getType())) {
                        rawDps.put(String.valueOf(entry.getKey()),
                                Base64.encodeToString(StringUtils.getBytes(String.valueOf(entry.getValue())), Base64.NO_WRAP));
                    }
                }
            }

            //3. 上报DpData
            JSONObject jsonObject = new JSONObject(dps);
            dpModelStr = jsonObject.toString();

            JSONObject rawJsonObject = new JSONObject(rawDps);
            String rawDpModelStr = rawJsonObject.toString();

            // Nothing is reported or cached when every entry was filtered out, but the "{}" string
            // is still returned to the caller.
            if (!TextUtils.isEmpty(dpModelStr) && !TextUtils.equals(dpModelStr, "{}")) {
                uploadDps(bean, devId, 0, dpModelStr, rawDpModelStr);
            } else {
                L.e(TAG, "updateDpStatus: dps is null ****************************");
            }
            return dpModelStr;
        }
        return "";
    }

    /**
     * The report to the server is sent before the cache is touched and completes asynchronously,
     * so the cache is updated whatever the server answers.
     */
    private static void uploadDps(DeviceBean mDeviceBean, String mDevId, int success, String dpModelStr, String rawDpModelStr) {
        L.d(TAG, "uploadToServer uploadDps " + rawDpModelStr + " mDevId  = " + mDevId);
        MeshLogReporter.logDpsReport(mDevId, dpModelStr, false);
        LinkedHashMap<String, Object> dpMap = JSON.parseObject(dpModelStr, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        reportDps(mDevId, success, rawDpModelStr);

        if (mDeviceBean != null) {
            Map<String, Object> oldDps = mDeviceBean.getDps();
            for (Map.Entry<String, Object> entry : dpMap.entrySet()) {
                String key = entry.getKey();
                L.d(TAG, "oldDps:" + oldDps.get(key));
                // Example: cached {1:true}, new {1:true, 2:5}; key 2 is missing, so the whole new
                // map is merged and the loop stops. If every key already holds an equal value, the
                // cache is left unchanged.
                if (oldDps.get(key) == null || (oldDps.get(key) != null && !entry.getValue().equals(oldDps.get(key)))) {
                    oldDps.putAll(dpMap);
                    break;
                }
            }
        }
    }

    /**
     * The raw string, with Base64-encoded raw values, is what the server receives; success is
     * passed through as given, and 0 from updateDpStatus.
     */
    private static void reportDps(String mDevId, int success, String rawDpModelStr) {
        reporter.reportDps(mDevId, rawDpModelStr, success, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean o, String errorMessage) {
                L.d(TAG, "bleDeviceDpReport  onFailure:" + bizResponse.getErrorCode() + "  " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean o, String errorMessage) {
                L.d(TAG, "bleDeviceDpReport  onSuccess " + o);
            }
        });
    }

}
