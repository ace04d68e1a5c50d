// Stand-in for the Tuya BLE SDK's LeConnectResponse (not served by any registry): the outcome of a
// plain GATT connect; code 0 is success, as in the blelib client.
package com.tuya.smart.android.ble.api;

public interface LeConnectResponse {
    void onResponse(int code);
}
