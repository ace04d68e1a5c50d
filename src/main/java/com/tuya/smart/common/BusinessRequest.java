// Missing from the first commit; written from its caller (TuyaPushManager): the push-setting API
// calls, sent through the cloud stand-in behind Business. The API names are the stand-in's own
// (each method's name in lower-case dotted form), not the vendor's.
package com.tuya.smart.common;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.push.PushStatusBean;

public class BusinessRequest extends Business {

    private static TuyaApiParams params(String apiName) {
        TuyaApiParams params = new TuyaApiParams(apiName, "1.0");
        params.setSessionRequire(true);
        return params;
    }

    public void getPushStatus(String deviceId, ResultListener<PushStatusBean> listener) {
        TuyaApiParams params = params("get.push.status");
        params.putPostData("deviceId", deviceId);
        asyncRequest(params, PushStatusBean.class, listener);
    }

    public void getPushStatusByType(int type, ResultListener<Boolean> listener) {
        TuyaApiParams params = params("get.push.status.by.type");
        params.putPostData("type", type);
        asyncRequest(params, Boolean.class, listener);
    }

    public void setPushStatus(String deviceId, int status, ResultListener<Boolean> listener) {
        TuyaApiParams params = params("set.push.status");
        params.putPostData("deviceId", deviceId);
        params.putPostData("status", status);
        asyncRequest(params, Boolean.class, listener);
    }

    public void setPushStatusByType(int type, boolean status, ResultListener<Boolean> listener) {
        TuyaApiParams params = params("set.push.status.by.type");
        params.putPostData("type", type);
        params.putPostData("status", status);
        asyncRequest(params, Boolean.class, listener);
    }

    /** Registers this phone's push id with the push provider that delivers to it. */
    public void registDevice(String pushId, String pushProvider, final IResultCallback callback) {
        TuyaApiParams params = params("regist.device");
        params.putPostData("pushId", pushId);
        params.putPostData("pushProvider", pushProvider);
        asyncRequest(params, Boolean.class, new ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String apiName) {
                callback.onSuccess();
            }
        });
    }
}
