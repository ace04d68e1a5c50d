// Stand-in for the Tuya SDK's IReNickNameCallback (not served by any registry); only the members
// the in-repo com.tuya files call.
package com.tuya.smart.android.user.api;

public interface IReNickNameCallback {
    void onSuccess();

    void onError(String code, String error);
}
