package com.tuya.smart.common;

/**
 * Listener for data-point reports of one BLE device; controllers hand each report's dps JSON to
 * onDpUpdate. onUnregister is the hook for when the listener is taken off.
 */
public interface BleDpListener {
    void onDpUpdate(String dps);

    void onUnregister();
}
