// Stand-in for the Tuya SDK's IDevModel (a device's control model; not served by any registry);
// only the member the in-repo com.tuya files call.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.sdk.api.IResultCallback;

public interface IDevModel {

    /** Starts (timeout in seconds) or, with a timeout of 0, ends router configuration on a gateway. */
    void gatewayRouterConfigExecute(int type, String devId, String token, long timeout, IResultCallback callback);
}
