// Missing from the first commit; written from its callers (BleDataParser, BleChannelCache): the
// BLE log, kept per session (a device's transfer) in the Android log.
package com.tuya.smart.common;

import com.tuya.smart.android.ble.api.BleLogCallback;
import com.tuya.smart.android.common.utils.L;

public enum BleLogRegistry {
    INSTANCE;

    private static final String TAG = "BleLog";

    /** Also gets every line while registered (TuyaBleManagerImpl.registerBusinessLog); null for none. */
    private volatile BleLogCallback logCallback;

    public void setLogCallback(BleLogCallback logCallback) {
        this.logCallback = logCallback;
    }

    public void appendLog(String sessionId, String message) {
        L.d(TAG, "[" + sessionId + "] " + message);
        BleLogCallback callback = logCallback;
        if (callback != null) {
            callback.onLog(sessionId, message);
        }
    }
}
