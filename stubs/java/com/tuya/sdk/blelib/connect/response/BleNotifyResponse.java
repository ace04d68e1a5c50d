// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// onResponse tells whether notifications were enabled (code 0), onNotify brings each value.
package com.tuya.sdk.blelib.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
