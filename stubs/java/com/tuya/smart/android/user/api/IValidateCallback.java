/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): only the members ch.cec.ircontrol.tuya calls. */
package com.tuya.smart.android.user.api;

public interface IValidateCallback {
    void onSuccess();
    void onError(String code, String error);
}
