// Stand-in for the Tuya BLE scan library's ITuyaBleScanner (not served by any registry).
package com.tuya.sdk.blescan;

public interface ITuyaBleScanner {
    void addScanRequest(ScanRequest request);

    void removeScanRequest(ScanRequest request);
}
