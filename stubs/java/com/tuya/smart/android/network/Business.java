// Stand-in for the Tuya SDK's Business base class (sends cloud API calls and parses the answers
// with fastjson; not served by any registry). Calls go to the in-memory StandInCloud and are
// answered on the caller's thread; only the members the in-repo com.tuya files call.
package com.tuya.smart.android.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.StandInCloud;

import java.util.ArrayList;

public class Business {
    public interface ResultListener<T> {
        void onFailure(BusinessResponse response, T result, String apiName);

        void onSuccess(BusinessResponse response, T result, String apiName);
    }

    private volatile boolean destroyed;

    private interface Parser<T> {
        T parse(String json);
    }

    private <T> void call(TuyaApiParams params, Parser<T> parser, ResultListener<T> listener) {
        if (destroyed) {
            return;
        }
        String json;
        try {
            json = StandInCloud.get().callApi(params.getApiName(), params.getApiVersion(), params.getPostData(), params.isSessionRequire());
        } catch (StandInCloud.ApiError e) {
            listener.onFailure(new BusinessResponse(false, e.code, e.getMessage(), null), null, params.getApiName());
            return;
        }
        listener.onSuccess(new BusinessResponse(true, null, null, json), parser.parse(json), params.getApiName());
    }

    protected <T> void asyncRequest(TuyaApiParams params, Class<T> type, ResultListener<T> listener) {
        call(params, json -> JSON.parseObject(json, type), listener);
    }

    /** Parses the member named key of the result object. */
    protected <T> void asyncRequest(TuyaApiParams params, Class<T> type, String key, ResultListener<T> listener) {
        call(params, json -> JSONObject.parseObject(json).getObject(key, type), listener);
    }

    protected <T> void asyncArrayList(TuyaApiParams params, Class<T> type, ResultListener<ArrayList<T>> listener) {
        call(params, json -> new ArrayList<>(JSON.parseArray(json, type)), listener);
    }

    /**
     * Cancels the calls still pending so their listeners do not fire. The stand-in answers each call
     * at once on the caller's thread, so none is ever pending and there is nothing to cancel.
     */
    public void cancelAll() {
    }

    /** Answers of calls made after this are dropped. */
    public void onDestroy() {
        destroyed = true;
    }
}
