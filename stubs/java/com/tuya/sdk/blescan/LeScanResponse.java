// Stand-in for the Tuya BLE scan library's LeScanResponse (not served by any registry): what one
// scan request is told.
package com.tuya.sdk.blescan;

public interface LeScanResponse {
    void onDeviceFounded(ScanLeBean device);

    void onScanStart();

    void onScanCancel();

    void onScanStop();
}
