// Stand-in for the Tuya SDK's WifiSignalListener (a device's Wi-Fi signal answer; not served by any registry); only the member its callers call.
package com.tuya.smart.sdk.api;

public interface WifiSignalListener {
    void onError(String code, String error);
}
