// Stand-in for the Tuya BLE SDK's BleLogCallback (not served by any registry): receives the BLE
// business log lines (session id and message) while registered.
package com.tuya.smart.android.ble.api;

public interface BleLogCallback {
    void onLog(String sessionId, String message);
}
