// Missing from the first commit; written from its caller HardwareManager: what a DpQueryRequest
// reports.
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.hardwareprotocol.bean.HDpResponse;

public interface HDpResponseCallback {

    /**
     * Receives a data-point reply that has already been parsed.
     */
    void onDpResponse(HDpResponse hDpResponse);

    /**
     * Reports one data point by its id and numeric type, together with the whole dps JSON object.
     */
    void onTypedDp(String dpId, int dpType, JSONObject dps);

    /**
     * The failure path, with both the code and the message given as strings.
     */
    void onError(String code, String error);
}
