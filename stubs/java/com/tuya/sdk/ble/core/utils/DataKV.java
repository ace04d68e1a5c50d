// Stand-in for the Tuya BLE SDK's DataKV (not served by any registry): a small persistent string store
// (SharedPreferences of the SDK application), e.g. a device's cached "deviceType#address" by uuid.
package com.tuya.sdk.ble.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tuya.smart.sdk.TuyaSdk;

public enum DataKV {
    INSTANCE;

    private SharedPreferences preferences() {
        return TuyaSdk.getApplication().getSharedPreferences("tuya_ble_data_kv", Context.MODE_PRIVATE);
    }

    public void saveV(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public String getV(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }
}
