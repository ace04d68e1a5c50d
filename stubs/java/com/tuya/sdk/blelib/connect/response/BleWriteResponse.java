// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// code 0 is success.
package com.tuya.sdk.blelib.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
