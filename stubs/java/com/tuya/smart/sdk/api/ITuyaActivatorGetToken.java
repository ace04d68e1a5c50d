/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): only the members ch.cec.ircontrol.tuya calls. */
package com.tuya.smart.sdk.api;

public interface ITuyaActivatorGetToken {
    void onSuccess(String token);
    void onFailure(String errorCode, String errorMsg);
}
