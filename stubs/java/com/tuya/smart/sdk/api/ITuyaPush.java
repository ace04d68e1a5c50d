// Stand-in for the Tuya SDK's ITuyaPush (push settings and push listeners; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.push.bean.PushAlarmBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.push.MQCompensationBean;
import com.tuya.smart.sdk.bean.push.PushStatusBean;
import com.tuya.smart.sdk.bean.push.PushType;
import com.tuya.smart.sdk.bean.push.TuyaPushBean;

public interface ITuyaPush {
    void getMarketingStatus(ITuyaDataCallback<Boolean> dataCallback);

    boolean getMarketingStatusFromCache();

    void getPushStatus(ITuyaResultCallback<PushStatusBean> resultCallback);

    void getPushStatusByType(PushType pushType, ITuyaDataCallback<Boolean> dataCallback);

    void onDestroy();

    void registerDevice(String pushId, String pushProvider, IResultCallback callback);

    void registerMQPushListener(ITuyaGetBeanCallback<MQCompensationBean> resultCallback);

    void registerPushAlarmListener(ITuyaGetBeanCallback<PushAlarmBean> pushInfoCallback);

    void registerTuyaPushListener(String key, ITuyaDataCallback<TuyaPushBean> resultCallback);

    void setPushStatus(boolean status, ITuyaDataCallback<Boolean> dataCallback);

    void setPushStatusByType(PushType pushType, boolean status, ITuyaDataCallback<Boolean> dataCallback);
}
