/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): only the members ch.cec.ircontrol.tuya calls. */
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.HomeBean;

public interface ITuyaHomeResultCallback {
    void onSuccess(HomeBean bean);
    void onError(String errorCode, String errorMsg);
}
