/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): only the members ch.cec.ircontrol.tuya calls. */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaSmartActivatorListener {
    void onError(String code, String errorMsg);
    void onActiveSuccess(DeviceBean devResp);
    void onStep(String step, Object data);
}
