// Stand-in for the Tuya BLE SDK's BleWifiStatHelper (statistics of one BLE + Wi-Fi pairing; not
// served by any registry); only the members the in-repo controllers call. A pairing record is one
// TrackerSession trace (begin, each step, end); the stat events go to the registered DataReporter.
// Event ids and field names are this stand-in's own, not the vendor's.
package com.tuya.sdk.ble.core.analysis;

import com.tuya.smart.common.DataReporter;
import com.tuya.smart.common.ServiceLocator;
import com.tuya.smart.common.TrackerSession;

import java.util.HashMap;
import java.util.Map;

public enum BleWifiStatHelper {
    INSTANCE;

    private TrackerSession record;

    public synchronized void startBleWifiConfigRecord(String token, boolean v2) {
        record = new TrackerSession();
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("v2", v2);
        record.reportStart(params, null);
    }

    public synchronized void traceBleWifiConfigRecord(String step) {
        if (record != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("step", step);
            record.reportEvent(params, null);
        }
    }

    public synchronized void endBleWifiConfigRecord(boolean success, String errorCode) {
        if (record != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("success", success);
            params.put("errorCode", errorCode);
            record.reportEnd(params, null);
            record = null;
        }
    }

    public void onConfigStatEventStart(String token, boolean v2) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("v2", v2);
        track("ble_wifi_config_start", params);
    }

    public void onConfigStatEventSuccess(String token, int seconds, boolean v2) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("seconds", seconds);
        params.put("v2", v2);
        track("ble_wifi_config_success", params);
    }

    public void onConfigStatEventFailure(String token, String errorCode, boolean v2) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("errorCode", errorCode);
        params.put("v2", v2);
        track("ble_wifi_config_failure", params);
    }

    private static void track(String eventId, Map<String, Object> params) {
        DataReporter reporter = ServiceLocator.getService(DataReporter.class);
        if (reporter != null) {
            reporter.trackEvent(eventId, params);
        }
    }
}
