// Stand-in for the Tuya SDK's ICheckAccountCallback (not served by any registry); only the members
// the in-repo com.tuya files call.
package com.tuya.smart.android.user.api;

public interface ICheckAccountCallback {
    void onSuccess();

    void onError(String code, String error);
}
