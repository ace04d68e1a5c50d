/*
 * Builds typed mesh log events for a device and hands them to a DataReporter service for temporary
 * upload. Each public log method fills a MeshLogUploadDataBean with a numeric type code, the
 * device id and an optional dps map or description, then calls uploadLog, which wraps the bean as
 * a one-element "data" list. When pending uploads are batched, the handler passed to
 * uploadTemporary calls mergeUploadData to fold all their "data" lists into one entry. reportDps
 * works apart from this: it sends dps straight to DataReporter.report without building a bean.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.smart.android.blemesh.bean.MeshLogUploadDataBean;
import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeshLogReporter {
    private static void uploadLog(MeshLogUploadDataBean bean) {
        List<MeshLogUploadDataBean> data = new ArrayList<>();
        data.add(bean);
        Map<String, Object> dataHashMap = new HashMap<String, Object>();
        dataHashMap.put("data", data);
        // When no DataReporter service is registered, the event is dropped without any error;
        // reportDps behaves the same way.
        DataReporter dataReporter = ServiceLocator.getService(DataReporter.class);
        if (dataReporter != null) {
            dataReporter.uploadTemporary("c07fd4cf7b4790aac531f45f3cd7cc6f", "c07fd4cf7b4790aac531f45f3cd7cc6f", dataHashMap, 10, new ITemporaryCallBack() {
                @Override
                public List<Map<String, Object>> onHandler(String apiName, String jsonData, List<Map<String, Object>> uploadData) {
                    // Receives the queued upload maps and returns mergeUploadData's result, so
                    // several logged events can go out as one entry whose "data" list holds all
                    // their beans.
                    return mergeUploadData(uploadData);
                }
            });
        }
    }

    public static void logDeviceAdded(String devId) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        bean.setType(1);
        bean.setDevId(devId);
        uploadLog(bean);
    }

    public static void logDpsReport(String devId, String dpsRaw, boolean publish) {
        // LinkedHashMap keeps the dp keys in the order they appear in dpsRaw.
        LinkedHashMap<String, Object> dps = JSON.parseObject(dpsRaw, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // An empty JSON object such as "{}" logs nothing, so only reports that carry at least one
        // dp produce an event.
        if (dps.isEmpty()) {
            return;
        }
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        // Type 5 marks published dps and type 6 marks the rest.
        if (publish) {
            bean.setType(5);
        } else {
            bean.setType(6);
        }
        bean.setDevId(devId);
        bean.setDps(dps);
        uploadLog(bean);
    }

    public static void reportDps(String devId, Map<String, Object> dps) {
        DataReporter dataReporter = ServiceLocator.getService(DataReporter.class);
        if (dataReporter != null) {
            dataReporter.report(devId, dps);
        }
    }

    public static void logBluetoothState(String devId, boolean open) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        if (open) {
            bean.setType(2);
        } else {
            bean.setType(3);
            // The description comes from the adapter state read at this moment, not from the open
            // flag, so a type 3 event may still say "bluetooth open".
            bean.setDes(BluetoothUtils.isBluetoothEnabled() ? "bluetooth open" : "bluetooth close");
        }
        bean.setDevId(devId);
        uploadLog(bean);
    }

    public static void logDeleteResult(String devId, boolean success, String err) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        bean.setType(4);
        bean.setDevId(devId);
        // For example, err "timeout" gives "delete failure,error:timeout"; on success err is
        // ignored.
        bean.setDes(success ? "delete success" : "delete failure,error:" + err);
        uploadLog(bean);
    }

    /**
     * Merges the "data" lists of all pending uploads into a single entry with one "data" list;
     * returns null when there is nothing to upload.
     */
    private static List<Map<String, Object>> mergeUploadData(List<Map<String, Object>> uploadData) {
        List<Object> data = new ArrayList<>();

        for (Map<String, Object> map : uploadData) {
            try {
                // The unchecked cast fails only when "data" holds something other than a list.
                // That exception is caught and printed, so the entry is skipped and the remaining
                // entries still merge.
                List<Object> object = (List<Object>) map.get("data");
                if (object != null) {
                    data.addAll(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Example: two pending entries with one bean each give a single map whose "data" list has
        // both beans. If no entry had usable data, null is returned.
        if (!data.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put("data", data);
            List<Map<String, Object>> data1 = new ArrayList<>();
            data1.add(map);
            return data1;
        }
        return null;
    }
}
