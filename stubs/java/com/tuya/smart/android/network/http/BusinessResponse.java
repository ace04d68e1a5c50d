// Stand-in for the Tuya SDK's BusinessResponse (the cloud's answer to one API call; not served by
// any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.network.http;

public class BusinessResponse {
    private final boolean success;
    private final String errorCode;
    private final String errorMsg;
    private final String result;
    /** When the cloud answered, in seconds (the stand-in cloud answers at once). */
    private final long t = System.currentTimeMillis() / 1000;

    public BusinessResponse(boolean success, String errorCode, String errorMsg, String result) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.result = result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getResult() {
        return result;
    }

    public long getT() {
        return t;
    }
}
