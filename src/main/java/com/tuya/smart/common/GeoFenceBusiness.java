/*
 * Wraps two geofence API calls. The first fetches the fence list, and the second reports that a
 * fence was passed. Both use API version 1.0, need a logged-in session and run asynchronously,
 * with the parsed result handed to the given listener.
 */
package com.tuya.smart.common;

import com.tuya.sdk.map.bean.TuyaGeoFence;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;

import java.util.ArrayList;

/*
    地理围栏
 */
public class GeoFenceBusiness extends Business {

    private static final String FENCE_QUERY_API = "tuya.m.linkage.fence.query";

    public void queryFences(ResultListener<ArrayList<TuyaGeoFence>> listener){
        TuyaApiParams apiParams=new ApiParams(FENCE_QUERY_API,"1.0");
        apiParams.setSessionRequire(true);
        // The response is parsed as a JSON array of TuyaGeoFence and passed to the listener as an
        // ArrayList.
        asyncArrayList(apiParams,TuyaGeoFence.class,listener);
    }

    private static final String FENCE_REPORT_API = "tuya.m.linkage.pass.fence.report";
    public void reportFencePass(String fenceId,String action,ResultListener<Boolean> listener){
        TuyaApiParams apiParams = new ApiParams(FENCE_REPORT_API, "1.0");
        apiParams.setSessionRequire(true);
        // fenceId and action are sent as POST fields, and the listener receives the response
        // parsed as a Boolean.
        apiParams.putPostData("fenceId",fenceId);
        apiParams.putPostData("action",action);
        asyncRequest(apiParams,Boolean.class,listener);
    }
}
