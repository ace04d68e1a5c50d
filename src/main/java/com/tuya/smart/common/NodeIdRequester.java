// Missing from the first commit; written from its caller (SigMeshBatchActivator): asks the cloud
// for free mesh node ids (unicast addresses) and reports a device that joined. The API names are
// the stand-in's own (each method's name in lower-case dotted form), not the vendor's.
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;

public class NodeIdRequester extends Business {
    private static final String TAG = "NodeIdRequester";

    /** The listener gets an ArrayList of count node ids. */
    public void requestNodeIds(String meshId, int count, ResultListener<ArrayList<Integer>> listener) {
        // Built directly instead of through a helper. The request needs a session and uses API
        // version 1.0.
        TuyaApiParams params = new TuyaApiParams("request.node.ids", "1.0");
        params.setSessionRequire(true);
        params.putPostData("meshId", meshId);
        params.putPostData("count", count);
        // asyncArrayList parses the reply into Integer elements, so the listener gets the node ids
        // as boxed integers.
        asyncArrayList(params, Integer.class, listener);
    }

    /**
     * Fire-and-forget: it returns nothing, and no callback reaches the caller.
     */
    public void reportDevice(String devId) {
        TuyaApiParams params = new TuyaApiParams("report.device", "1.0");
        params.setSessionRequire(true);
        params.putPostData("devId", devId);
        asyncRequest(params, Boolean.class, new ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean result, String apiName) {
                // The only effect of a failure is a warning log with the device id, error code and
                // message. Nothing is retried.
                L.w(TAG, "reportDevice " + devId + ": " + response.getErrorCode() + " " + response.getErrorMsg());
            }

            // Success is ignored on purpose, since there is nothing to report back.
            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String apiName) {
            }
        });
    }
}
