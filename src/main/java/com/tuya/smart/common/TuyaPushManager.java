/*
 * Exposes push-notification settings and pushed events through one lazily created shared instance.
 * Settings calls pass through to a BusinessRequest, whose result listeners are translated into the
 * caller's callbacks; the marketing status is also mirrored into a preference so it can be read
 * synchronously. At construction the instance registers itself with the device service for three
 * message classes, and onResult fans incoming objects out to whichever stored listener matches
 * their type. onDestroy undoes that registration and clears the shared instance, so the next
 * getInstance builds a fresh one.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.PhoneUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.push.bean.PushAlarmBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaGetBeanCallback;
import com.tuya.smart.sdk.api.ITuyaPush;
import com.tuya.smart.sdk.bean.push.MQCompensationBean;
import com.tuya.smart.sdk.bean.push.PushStatusBean;
import com.tuya.smart.sdk.bean.push.PushType;
import com.tuya.smart.sdk.bean.push.TuyaPushBean;

public class TuyaPushManager implements PushServiceApi, ITuyaPush {

    private static final String TAG = "o0000oo00o";

    /**
     * Volatile so that the double-checked locking in getInstance does not publish a partly built
     * manager to another thread; onDestroy sets it back to null.
     */
    private volatile static ITuyaPush instance;

    private BusinessRequest business;
    /**
     * May be null when no device service is available; every use is guarded, and without it no
     * events reach onResult through this registration.
     */
    private DeviceService mqttService;

    private static final int TYPE_COMMON_PUSH = 1;
    private static final int TYPE_MARKETING_PUSH = 4;

    /**
     * Preference key written by getMarketingStatus and read by getMarketingStatusFromCache; both
     * must use the same key for the cache to work.
     */
    private static final String KEY_MARKETING_STATUS = "key_markting_status";

    /**
     * Each slot holds at most one callback: a later register call replaces the earlier one, and
     * while a slot is null onResult drops the matching events.
     */
    private ITuyaGetBeanCallback<PushAlarmBean> pushAlarmCallback;
    private ITuyaDataCallback<TuyaPushBean> tuyaPushCallback;
    private ITuyaGetBeanCallback<MQCompensationBean> mqCompensationCallback;

    /**
     * Registers this object for three event classes, so onDestroy must unregister the same three
     * classes to stop delivery.
     */
    private TuyaPushManager() {
        mqttService = ServiceLocator.getService(DeviceService.class);
        business = new BusinessRequest();
        if (mqttService != null) {
            L.d(TAG, "TuyaPush service");
            mqttService.getDeviceListManager().registerDeviceMqttListener(MqCompensationEvent.class, this);
            mqttService.getDeviceListManager().registerDeviceMqttListener(DeviceStatusBean.class, this);
            mqttService.getDeviceListManager().registerDeviceMqttListener(TuyaPushBean.class, this);
        }
    }

    /**
     * The unsynchronized first test keeps the common path lock-free, and the second test inside
     * the lock stops two racing threads from each constructing a manager and registering its
     * listeners twice.
     */
    public static ITuyaPush getInstance() {
        if (instance == null) {
            synchronized (TuyaPushManager.class) {
                if (instance == null) {
                    instance = new TuyaPushManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void getMarketingStatus(final ITuyaDataCallback<Boolean> dataCallback) {
        // Queries type 4 and, on success, caches the inverted server flag: a server value of false
        // is stored as true, matching what getPushStatusByType would report for the same answer. A
        // failure only logs and leaves the cached value unchanged.
        business.getPushStatusByType(TYPE_MARKETING_PUSH, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean bean, String apiName) {
                L.i("TuyaPush", "getMarktingStatus failure: " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean bean, String apiName) {
                L.i("TuyaPush", "getMarktingStatus onSuccess: " + bean);
                PreferencesUtil.set(KEY_MARKETING_STATUS, !bean);
            }
        });
    }

    @Override
    public boolean getMarketingStatusFromCache() {
        // Returns false until a marketing-status fetch has succeeded, since getMarketingStatus is
        // the writer of this key in this class.
        return PreferencesUtil.getBoolean(KEY_MARKETING_STATUS, false);
    }

    @Override
    public void getPushStatus(final ITuyaResultCallback<PushStatusBean> resultCallback) {
        // setPushStatus derives the device ID the same way, so reads and writes send the same
        // identifier.
        String deviceId = PhoneUtil.getDeviceID(TuyaSmartNetWork.getAppContext());
        business.getPushStatus(deviceId, new Business.ResultListener<PushStatusBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, PushStatusBean pushStatusBean, String s) {
                if (null != resultCallback) {
                    resultCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, PushStatusBean pushStatusBean, String s) {
                if (null != resultCallback) {
                    resultCallback.onSuccess(pushStatusBean);
                }
            }
        });
    }

    @Override
    public void getPushStatusByType(PushType pushType, final ITuyaDataCallback<Boolean> dataCallback) {
        // pushType.getValue() supplies the numeric type sent to the server; a null pushType throws
        // here, before any request is made.
        business.getPushStatusByType(pushType.getValue(), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean bool, String s) {
                if (null != dataCallback) {
                    dataCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean bool, String s) {
                if (null != dataCallback) {
                    // The server keeps the flag inverted, as setPushStatusByType sends it.
                    dataCallback.onSuccess(bool == null ? null : !bool);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // Shuts down the business request before detaching from the device service. Once instance
        // is null, the next getInstance creates a new manager that registers again; listener
        // callbacks stored on this object are not carried over and must be registered again.
        business.onDestroy();
        if (mqttService != null) {
            L.d(TAG, "TuyaPush service");
            mqttService.getDeviceListManager().unRegisterDeviceMqttListener(MqCompensationEvent.class, this);
            mqttService.getDeviceListManager().unRegisterDeviceMqttListener(DeviceStatusBean.class, this);
            mqttService.getDeviceListManager().unRegisterDeviceMqttListener(TuyaPushBean.class, this);
        }
        instance = null;
    }

    @Override
    public void onResult(Object o) {
        if (null != mqCompensationCallback) {
            if (o instanceof MqCompensationEvent) {
                MqCompensationEvent mqCompensationEvent = (MqCompensationEvent) o;
                String messageId = mqCompensationEvent.getMessageId();
                String eventName = mqCompensationEvent.getEventName();
                long timeStamp = mqCompensationEvent.getTimeStamp();
                // Copies the event's id, name and timestamp into a compensation bean, so the
                // listener receives that bean type rather than the event object itself.
                MQCompensationBean mqCompensationBean = new MQCompensationBean(messageId, eventName, timeStamp);
                mqCompensationCallback.onResult(mqCompensationBean);
            }
        }

        if (null != pushAlarmCallback) {
            if (o instanceof PushAlarmBean) {
                pushAlarmCallback.onResult((PushAlarmBean) o);
            }
        }

        if (null != tuyaPushCallback) {
            if (o instanceof TuyaPushBean) {
                tuyaPushCallback.onSuccess((TuyaPushBean) o);
            }
        }
    }

    @Override
    public void registerDevice(String pushId, String pushProvider, IResultCallback callback) {
        // The checks run in order and return before any network call, so an empty id is reported
        // even when the provider is also empty; callback must be non-null because every branch
        // calls it directly.
        if (TextUtils.isEmpty(pushId)) {
            callback.onError("PUSH_ID_ERROR", "push id is empty!");
            return;
        }

        if (TextUtils.isEmpty(pushProvider)) {
            callback.onError("PUSH_PROVIDER_ERROR", "push provider is empty!");
            return;
        }

        // The provider is upper-cased before comparing, so "gcm" or "Gcm" is refused as well.
        if ("GCM".equals(pushProvider.toUpperCase())) {
            callback.onError("PUSH_PROVIDER_ERROR", "gcm is deprecated!");
            return;
        }

        business.registDevice(pushId, pushProvider, callback);
    }

    @Override
    public void registerMQPushListener(ITuyaGetBeanCallback<MQCompensationBean> resultCallback) {
        mqCompensationCallback = resultCallback;
    }

    @Override
    public void registerPushAlarmListener(ITuyaGetBeanCallback<PushAlarmBean> pushInfoCallback) {
        pushAlarmCallback = pushInfoCallback;
    }

    @Override
    public void registerTuyaPushListener(String key, final ITuyaDataCallback<TuyaPushBean> resultCallback) {
        // The callback is stored before the registry lookup, so it is kept even when no registry
        // is found; the outcome of registering key is only logged and never reaches
        // resultCallback.
        tuyaPushCallback = resultCallback;
        TuyaPushRegistry tuyaPush = ServiceLocator.getService(TuyaPushRegistry.class);
        if (tuyaPush != null) {
            tuyaPush.getPushClient().registerListener(key, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    L.i(TAG, "registerTuyaPushListener code: " + errorCode + " " + errorMessage);
                }

                @Override
                public void onSuccess() {
                    L.i(TAG, "registerTuyaPushListener success ");
                }
            });
        }

    }

    @Override
    public void setPushStatus(boolean status, final ITuyaDataCallback<Boolean> dataCallback) {
        String deviceId = PhoneUtil.getDeviceID(TuyaSmartNetWork.getAppContext());
        // status is sent as an integer, true as 1 and false as 0, with no inversion, unlike
        // setPushStatusByType.
        business.setPushStatus(deviceId, status ? 1 : 0, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean bool, String s) {
                if (null != dataCallback) {
                    dataCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean bool, String s) {
                // The caller is told of success before the cache refresh is started; the refresh
                // runs even when dataCallback is null, and the callback given to it does nothing,
                // so only the preference write records its result.
                if (null != dataCallback) {
                    dataCallback.onSuccess(bool);
                }

                // refresh the cached marketing status
                getMarketingStatus(new ITuyaDataCallback() {
                    @Override
                    public void onSuccess(Object result) {
                    }

                    @Override
                    public void onError(String code, String error) {

                    }
                });
            }
        });
    }

    @Override
    public void setPushStatusByType(PushType pushType, boolean status, final ITuyaDataCallback<Boolean> dataCallback) {
        // Sends the inverse of status: enabling a type sends false, and getPushStatusByType flips
        // the stored value back, so a later read reports the value that was set.
        business.setPushStatusByType(pushType.getValue(), !status, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean bool, String s) {
                if (null != dataCallback) {
                    dataCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean bool, String s) {
                // As in setPushStatus, the cached marketing status is refreshed only after this
                // request succeeds; a failed request leaves the cache as it was.
                if (null != dataCallback) {
                    dataCallback.onSuccess(bool);
                }
                // refresh the cached marketing status
                getMarketingStatus(new ITuyaDataCallback() {
                    @Override
                    public void onSuccess(Object result) {
                    }

                    @Override
                    public void onError(String code, String error) {

                    }
                });
            }
        });
    }
}
