// Stand-in for the Tuya SDK's OnTuyaGeoFenceStatusListener (not served by any registry).
package com.tuya.smart.sdk.api;

public interface OnTuyaGeoFenceStatusListener {
    void onSuccess();

    void onFail(Exception e);
}
