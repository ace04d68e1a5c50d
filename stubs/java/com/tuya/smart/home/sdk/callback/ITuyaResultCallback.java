// Stand-in for the Tuya SDK's ITuyaResultCallback (one result or an error; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.home.sdk.callback;

public interface ITuyaResultCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
