// Stand-in for the Tuya BLE SDK's LeConnectStatusResponse (not served by any registry): connection
// state changes of a plainly connected device (the blelib client's status values).
package com.tuya.smart.android.ble.api;

public interface LeConnectStatusResponse {
    void onConnectStatusChanged(String mac, int status);
}
