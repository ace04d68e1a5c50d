// Stand-in for the Tuya BLE SDK's BleConnectStatHelper (not served), written from its caller
// BleAbstractController: statistics of one BLE (re)connect of a paired device, reported as a
// begin/end trace keyed by the device uuid through the DataReporter service, when one is registered.
// Event and field names are the stand-in's own.
package com.tuya.sdk.ble.core.analysis;

import com.tuya.smart.common.DataReporter;
import com.tuya.smart.common.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class BleConnectStatHelper {
    public static final BleConnectStatHelper INSTANCE = new BleConnectStatHelper();

    public void connectStatStart(String uuid, boolean notDefaultType, boolean directly) {
        DataReporter reporter = ServiceLocator.getService(DataReporter.class);
        if (reporter != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("uuid", uuid);
            params.put("notDefaultType", notDefaultType);
            params.put("directly", directly);
            reporter.trackBegin("ble_connect_" + uuid, params, null);
        }
    }

    public void connectStatSuccess(String uuid, String productId) {
        end(uuid, productId, true, 0, null);
    }

    public void connectStatFail(String uuid, String productId, int code, String msg) {
        end(uuid, productId, false, code, msg);
    }

    private void end(String uuid, String productId, boolean success, int code, String msg) {
        DataReporter reporter = ServiceLocator.getService(DataReporter.class);
        if (reporter != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("productId", productId);
            params.put("success", success);
            params.put("code", code);
            params.put("msg", msg);
            reporter.trackEnd("ble_connect_" + uuid, params, null);
        }
    }
}
