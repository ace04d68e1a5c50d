/*
 * Keeps per-device data-point state for a BLE link and pushes decoded dp updates to the server and
 * to a Handler. setDevice must run first to set the ids and device bean. updateDpStatus then
 * validates each incoming dp against the schema and merges it into allDpResponse. Unless the
 * device is reachable over Wi-Fi, it reports the values through handleDpUpdate and posts message
 * 300. Uploads that fail are saved in a BleChannelCache, which uploadCache later flushes.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DpsCache {
    private static final String TAG = "tyble_DpsCache";
    /**
     * Id used for the device-bean lookup and server reports. While it is empty, updateDpStatus
     * only logs.
     */
    private String virtualDevId;
    /**
     * Accumulates the latest BLEDpBean per dp id across updates. It is created lazily with type 4.
     */
    private BLEDpResponseBean allDpResponse = null;
    private DeviceBean deviceBean;
    private String devId;
    private Handler handler;
    private BleBusiness reporter = new BleBusiness();
    /**
     * Holds reports whose upload failed, keyed by the dps time. uploadCache sends them later.
     */
    private BleChannelCache dataCache = new BleChannelCache();
    /**
     * Counts updateDpStatus calls since the last resetUpdateCount. The count appears only in the
     * server log line.
     */
    private AtomicInteger updateCount = new AtomicInteger(0);

    public DpsCache(Handler handler2) {
        this.handler = handler2;
    }

    /**
     * The i argument is the dps time and str is the server-format JSON. Success only logs, while
     * failure also stores both in dataCache so uploadCache can retry them.
     */
    private void reportDpToServer(final int i, final String str) {
        this.reporter.reportDps(this.virtualDevId, str, i, new Business.ResultListener() {
            public void handleFailure(BusinessResponse businessResponse, Boolean bool, String msg) {
                L.d(DpsCache.TAG, "bleDeviceDpReport  onFailure:" + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
                DpsCache.this.logToServer("[dps]upload to server:error = " + businessResponse.getErrorMsg());
                DpsCache.this.dataCache.saveDpsToCache(i, str);
            }

            public void handleSuccess(BusinessResponse businessResponse, Boolean bool, String msg) {
                L.d(DpsCache.TAG, "bleDeviceDpReport  onSuccess " + bool);
                DpsCache.this.logToServer("[dps]upload to server:" + bool);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Object obj, String msg) {
                handleFailure(businessResponse, (Boolean) obj, msg);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Object obj, String msg) {
                handleSuccess(businessResponse, (Boolean) obj, msg);
            }
        });
    }

    private void logToServer(String str) {
        BleLogRegistry.INSTANCE.appendLog(this.devId, str);
    }

    private void increaseUpdateCount() {
        this.updateCount.incrementAndGet();
    }

    public void resetUpdateCount() {
        this.updateCount.set(0);
    }

    /**
     * The count is raised before any check, so calls that return early on a null bean or bad data
     * are still counted.
     */
    public void updateDpStatus(int i, BLEDpResponseBean bLEDpResponseBean) {
        increaseUpdateCount();
        if (bLEDpResponseBean == null) {
            L.e(TAG, "updateDpStatus: dpResponseBean is null");
            logToServer("updateDpStatus: dpResponseBean is null");
            return;
        }
        if (TextUtils.isEmpty(this.virtualDevId)) {
            L.e(TAG, "updateDpStatus: getVirtualDevId is null");
            logToServer("updateDpStatus: getVirtualDevId is null");
        } else {
            // The device bean is refetched on every call, so its schema and online flags are
            // current. handleDpUpdate also reads this field.
            this.deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(this.virtualDevId);
            DeviceBean deviceBean2 = this.deviceBean;
            if (deviceBean2 == null) {
                L.e(TAG, "updateDpStatus: deviceBean get is null");
                logToServer("updateDpStatus: deviceBean get is null");
            } else {
                Map<String, SchemaBean> schemaMap = deviceBean2.getSchemaMap();
                // hashMap holds decoded values for the local JSON and the handler. hashMap2 holds
                // the same values, but raw dps become Base64 for the server report.
                HashMap hashMap = new HashMap();
                HashMap hashMap2 = new HashMap();
                for (BLEDpBean next : bLEDpResponseBean.getDpList()) {
                    BLEDpBean bLEDpBean = null;
                    L.d(TAG, "updateDpStatus " + next);
                    SchemaBean schemaBean = schemaMap.get(String.valueOf(next.getId()));
                    if (schemaBean == null) {
                        L.e(TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                        logToServer("updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                    } else {
                        // Type 4 is enum and needs the schema to map the raw index to its value.
                        // All other types decode without it.
                        Object dpValueEnum = next.getType() == 4 ? next.getDpValueEnum(schemaBean) : next.getDpValueExceptEnum();
                        boolean checkResult = DpValidator.checkDpValue(schemaBean, String.valueOf(next.getId()), dpValueEnum);
                        L.d(TAG, "updateDpStatus: checkResult " + checkResult);
                        // One illegal value ends the whole update, so nothing is reported or
                        // posted. Dps earlier in the list remain merged into allDpResponse.
                        if (!checkResult) {
                            logToServer("updateDpStatus: checkResult is false, dpValue is illegal dpValue = [" + dpValueEnum + "]");
                            return;
                        }
                        if (dpValueEnum != null) {
                            hashMap.put(String.valueOf(next.getId()), dpValueEnum);
                            hashMap2.put(String.valueOf(next.getId()), dpValueEnum);
                        }
                        // An older entry with the same id is removed and the new bean is appended,
                        // so each id appears once and the most recent entries sit at the end.
                        if (this.allDpResponse != null) {
                            Iterator<BLEDpBean> it = this.allDpResponse.getDpList().iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    BLEDpBean next2 = it.next();
                                    if (next2.getId() == next.getId()) {
                                        bLEDpBean = next2;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            List<BLEDpBean> dpList = this.allDpResponse.getDpList();
                            if (bLEDpBean != null) {
                                dpList.remove(bLEDpBean);
                                dpList = this.allDpResponse.getDpList();
                            }
                            dpList.add(next);
                        } else {
                            this.allDpResponse = new BLEDpResponseBean();
                            this.allDpResponse.setType(4);
                            this.allDpResponse.getDpList().add(next);
                        }
                        // Type 0 is raw. Its server value is replaced by the Base64 of the raw
                        // bytes with no line wraps, while hashMap keeps the decoded value.
                        if (next.getType() == 0) {
                            hashMap2.put(String.valueOf(next.getId()), StringUtils.toStringOrNull(Base64.encode(next.getData(), Base64.NO_WRAP)));
                        }
                    }
                }
                String jSONObject = new JSONObject((Map) hashMap).toString();
                if (this.allDpResponse != null) {
                    L.i(TAG, "mAllDpBLEDpResponseBean:" + this.allDpResponse);
                }
                L.d(TAG, "jsonString:" + jSONObject);
                logToServer("[dps]dpsTime = " + i + ",jsonString:" + jSONObject + ",count = " + this.updateCount.get());
                // A Wi-Fi-capable device that is online by cloud or LAN is not reported from here,
                // though allDpResponse and the count were already updated.
                if (this.deviceBean.getProductBean().hasWifi() && (this.deviceBean.isCloudOnline() || this.deviceBean.getIsLocalOnline())) {
                    L.i(TAG, " no upload ble dps:  isCloudOnline = " + this.deviceBean.isCloudOnline() + "， localOnline = " + this.deviceBean.getIsLocalOnline());
                } else if (TextUtils.isEmpty(jSONObject) || TextUtils.equals(jSONObject, "{}")) {
                    L.e(TAG, "updateDpStatus: dps is null ****************************");
                } else {
                    handleDpUpdate(this.virtualDevId, i, jSONObject, new JSONObject((Map) hashMap2).toString());
                    // Message 300 carries the local JSON in a Result and is posted only after the
                    // server report has been started.
                    Message obtainMessage = this.handler.obtainMessage(300);
                    obtainMessage.obj = new Result(jSONObject);
                    this.handler.sendMessage(obtainMessage);
                }
            }
        }
    }

    /**
     * The str2 argument is the local JSON used to update the bean's dps, and str3 is the server
     * JSON. The server report is sent before the merge and whatever the merge decides.
     */
    private void handleDpUpdate(String str, int i, String str2, String str3) {
        L.d(TAG, "uploadToServer onDpUpdate " + str2 + " mDevId  = " + str);
        MeshLogReporter.logDpsReport(str, str2, false);
        LinkedHashMap linkedHashMap = JSON.parseObject(str2, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        reportDpToServer(i, str3);
        if (this.deviceBean != null) {
            Map dps = this.deviceBean.getDps();
            Iterator it = linkedHashMap.entrySet().iterator();
            // The local dps are merged only once a reported value differs from the cached one
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String str4 = (String) entry.getKey();
                Object value = entry.getValue();
                L.d(TAG, "oldDps:" + dps.get(str4));
                // This is true only when the cached value is non-null and equal, so such keys are
                // skipped. The first new or changed key merges the whole map and stops the loop.
                // If every key is unchanged, the local dps are left as they are.
                if (dps.get(str4) != null && (dps.get(str4) == null || value.equals(dps.get(str4)))) {
                    continue;
                }
                dps.putAll(linkedHashMap);
                return;
            }
        }
    }

    public BLEDpResponseBean getAllDpResponse() {
        return this.allDpResponse;
    }

    /**
     * The str argument is the device id used for logs, and str2 is the virtual id used for lookups
     * and reports. Both are also passed to dataCache so that later failed uploads are tagged with
     * them.
     */
    public void setDevice(String str, String str2) {
        this.virtualDevId = str2;
        this.devId = str;
        this.deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(this.virtualDevId);
        this.dataCache.setDeviceInfo(this.virtualDevId, str);
    }

    public void uploadCache() {
        L.d(TAG, "uploadCache: dataCache.devId = " + this.dataCache.getDeviceId());
        // Uploading is skipped while dataCache reports an empty device id, for example before
        // setDevice has run.
        if (!TextUtils.isEmpty(this.dataCache.getDeviceId())) {
            this.dataCache.uploadHistory();
        }
    }
}
