// Stand-in for the Tuya BLE SDK's TyBleScanResponse (not served by any registry): one scan result.
package com.tuya.smart.android.ble.api;

public interface TyBleScanResponse {
    void onResult(ScanDeviceBean bean);
}
