/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): only the members ch.cec.ircontrol.tuya calls. */
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

public interface IRegisterCallback {
    void onSuccess(User user);
    void onError(String code, String error);
}
