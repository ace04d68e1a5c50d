// Stand-in for the Tuya BLE SDK's DataChannelListener (not served by any registry): the outcome of a
// BLE data-channel transfer.
package com.tuya.smart.android.ble.api;

public interface DataChannelListener {
    void onSuccess(String data);

    void onFail(int code, String message);
}
