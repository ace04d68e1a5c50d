// Stand-in for the Tuya SDK's ILogoutCallback (not served by any registry); only the members the
// in-repo com.tuya files call.
package com.tuya.smart.android.user.api;

public interface ILogoutCallback {
    void onSuccess();

    void onError(String code, String error);
}
