// Stand-in for the Tuya SDK's IGetDataPointStatCallback (a data-point statistics answer; not served by any registry); only the member its callers call.
package com.tuya.smart.android.device.api;

public interface IGetDataPointStatCallback {
    void onError(String code, String error);
}
