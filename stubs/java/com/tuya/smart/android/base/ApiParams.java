// Stand-in for the Tuya SDK's ApiParams (not served by any registry): the TuyaApiParams the
// in-repo com.tuya files build their cloud calls with.
package com.tuya.smart.android.base;

import com.tuya.smart.android.network.TuyaApiParams;

public class ApiParams extends TuyaApiParams {
    public ApiParams(String apiName, String apiVersion) {
        super(apiName, apiVersion);
    }
}
