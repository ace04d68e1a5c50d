// Stand-in for the Tuya BLE SDK's OnBleUpgradeListener (not served by any registry): progress and
// outcome of a BLE firmware upgrade.
package com.tuya.smart.android.ble.api;

public interface OnBleUpgradeListener {
    void onUpgrade(int percent);

    void onSuccess();

    void onFail(String code, String message);
}
