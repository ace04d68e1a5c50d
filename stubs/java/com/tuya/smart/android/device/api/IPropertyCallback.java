// Stand-in for the Tuya SDK's IPropertyCallback (a device property answer; not served by any registry);
// only the member its callers call.
package com.tuya.smart.android.device.api;

public interface IPropertyCallback<T> {
    void onError(String code, String error);
}
