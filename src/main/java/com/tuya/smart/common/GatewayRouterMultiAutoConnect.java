/*
 * Drives one activation run across several gateways. start() asks each gateway's device model to
 * run the router config with the shared token and timeout, then opens a BroadcastSearchTask that
 * calls back into onDevOnline and onFindErrorList, and arms a main-thread timer. stop() sends the
 * same command with a zero timeout, then tears down the search and the timer through onDestroy.
 * The callbacks share one tracking record taken from the search task, and flags on that record
 * keep the result and the timeout from being reported twice.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.home.sdk.api.IDevModel;
import com.tuya.smart.home.sdk.builder.TuyaAutoConfigActivatorBuilder;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts router-based auto configuration on several gateways and reports the devices that come online.
 */
public class GatewayRouterMultiAutoConnect extends BasePresenter implements GwDevListener, ITuyaActivator {

    private static final String TAG = "TuyaGatewayRouterMultiAutoConnect";

    /**
     * The value of Message.what that marks the activation deadline; the handler ignores any other
     * value.
     */
    private static final int MSG_TIMEOUT = 0x01;

    private final Context context;
    private final ITuyaSmartActivatorListener listener;
    private final List<String> devIds;
    private final long timeOut;
    private final String token;

    private SearchTask searchTask;
    /**
     * Both services come from the service locator and may be null. Every use checks for that, so a
     * missing device service makes start and stop do nothing, and a missing reporter only skips
     * tracking.
     */
    private DeviceService deviceService = ServiceLocator.getService(DeviceService.class);
    private DataReporter trackService = ServiceLocator.getService(DataReporter.class);

    /**
     * Tracking record of the current run. It is reread from the BroadcastSearchTask before each
     * report and cleared in onDestroy.
     */
    private TrackingRecord configInfo = null;

    /**
     * Runs on the main looper. On timeout it first stops every gateway and cancels the search,
     * then reports error 1006. Once per record, it also sends a timeout event with the token and
     * current time in the record's extras. Returning false lets the Handler's own handleMessage
     * run as well.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_TIMEOUT) {
                stop();
                if (listener != null) {
                    listener.onError("1006", "time out");
                    if (searchTask != null && searchTask instanceof BroadcastSearchTask) {
                        configInfo = ((BroadcastSearchTask) searchTask).getTrackingRecord();
                    }
                    if (configInfo != null && !configInfo.getTimeoutReported()) {
                        configInfo.setTimeoutReported(true);
                        configInfo.getExtras().put("type", "wifi_config_route");
                        configInfo.getExtras().put("token", token);
                        configInfo.getExtras().put("currentTime", System.currentTimeMillis() + "");
                        if (trackService != null) {
                            trackService.trackEvent("f22f53893cedc95aa34844b792f341ba", configInfo.getExtras());
                        }
                    }
                }
            }
            return false;
        }
    });


    /**
     * Every argument except the timeout is required. A null builder, context, listener or id list,
     * or an empty token, throws NullPointerException. The timeout is taken in seconds, as
     * beginSearch shows.
     */
    public GatewayRouterMultiAutoConnect(TuyaAutoConfigActivatorBuilder builder) {
        if (builder == null || builder.getContext() == null || builder.getListener() == null
                || builder.getDevIds() == null || TextUtils.isEmpty(builder.getToken())) {
            throw new NullPointerException("builder cannot be null");
        }
        this.listener = builder.getListener();
        this.context = builder.getContext();
        this.devIds = builder.getDevIds();
        this.timeOut = builder.getTimeOut();
        this.token = builder.getToken();
    }

    /**
     * Creates the search task with this object as its listener, so found devices and errors arrive
     * in onDevOnline and onFindErrorList. It then arms the timeout: a timeOut of 100 gives a delay
     * of 100 × 1000 = 100000 ms. An empty token returns before either step, though the constructor
     * already rejects one.
     */
    private void beginSearch(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        L.d(TAG, "beginSearch");
        searchTask = new BroadcastSearchTask(TuyaSdk.getApplication(), token, this);
        searchTask.startSearch();
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeOut * 1000);
    }

    /**
     * Each device found gets its own onActiveSuccess, with a bean that holds only the name, id and
     * icon. The result event is sent only for the first report on the record, whether that report
     * was a device or an error list. The time detail is in whole seconds since start: 65400 ms
     * elapsed gives 65400 / 1000 = 65.
     */
    @Override
    public void onDevOnline(GwDevResp devResp) {
        L.d(TAG, "onDevOnline id: " + devResp.getId());
        DeviceBean deviceBean = new DeviceBean();
        deviceBean.setName(devResp.getName());
        deviceBean.setDevId(devResp.getId());
        deviceBean.setIconUrl(devResp.getIconUrl());
        if (listener != null) {
            listener.onActiveSuccess(deviceBean);
            if (searchTask != null && searchTask instanceof BroadcastSearchTask) {
                configInfo = ((BroadcastSearchTask) searchTask).getTrackingRecord();
            }
            if (configInfo != null && !configInfo.getResultReported()) {
                configInfo.setResultReported(true);
                configInfo.setEndTime(System.currentTimeMillis());
                configInfo.getDetails().put("token", token);
                configInfo.getDetails().put("type", "wifi_config_route");
                configInfo.getDetails().put("time", (configInfo.getEndTime() - configInfo.getStartTime()) / 1000L + "");
                configInfo.getDetails().put("currentTime", System.currentTimeMillis() + "");
                if (trackService != null) {
                    trackService.trackEvent("3c99d3ab3debaf41d896296b490d2a85", configInfo.getDetails());
                }
            }
        }
    }

    @Override
    public void onDevListOnline(List<GwDevResp> list) {

    }

    @Override
    public void onFindErrorList(List<ConfigErrorRespBean> configErrorRespBeans) {
        L.d(TAG, "onFindErrorList");
        if (listener != null && configErrorRespBeans != null && configErrorRespBeans.size() > 0) {
            listener.onError("1007", JSON.toJSONString(configErrorRespBeans));
            if (searchTask != null && searchTask instanceof BroadcastSearchTask) {
                configInfo = ((BroadcastSearchTask) searchTask).getTrackingRecord();
            }
            if (configInfo != null && !configInfo.getResultReported()) {
                configInfo.setResultReported(true);
                configInfo.setEndTime(System.currentTimeMillis());
                configInfo.getDetails().put("token", token);
                configInfo.getDetails().put("type", "wifi_config_route");
                configInfo.getDetails().put("time", (configInfo.getEndTime() - configInfo.getStartTime()) / 1000L + "");
                configInfo.getDetails().put("currentTime", System.currentTimeMillis() + "");
                if (trackService != null) {
                    trackService.trackEvent("3c99d3ab3debaf41d896296b490d2a85", configInfo.getDetails());
                }
            }
        }
    }

    /**
     * Removes a pending timeout so it cannot fire after teardown, destroys the search task and
     * drops the tracking record.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
        if (searchTask != null) {
            searchTask.onDestroy();
        }
        configInfo = null;
    }

    /**
     * The gateway commands run before beginSearch, which creates the search task. The start time
     * is set only after that, because the tracking record comes from the task. A gateway whose
     * device model can't be found is skipped, and the callbacks ignore each command's outcome.
     */
    @Override
    public void start() {
        // With no ids or no device service, nothing is sent, searched or timed.
        if (devIds == null || devIds.size() == 0 || deviceService == null) {
            L.d(TAG, "no device support");
            return;
        }
        L.d(TAG, "config start");
        for (String devId : devIds) {
            IDevModel devModel = deviceService.getDevModel(context, devId);
            if (devModel == null) {
                continue;
            }
            devModel.gatewayRouterConfigExecute(0, devId, token, timeOut, new IResultCallback() {
                @Override
                public void onError(String code, String error) {

                }

                @Override
                public void onSuccess() {

                }
            });
        }
        beginSearch(token);

        if (trackService != null) {
            Map<String, Object> mapData = new HashMap<>();
            mapData.put("type", "wifi_config_route");
            mapData.put("token", token);
            trackService.trackEvent("bc78b0af622a504d8d1d7dc12bf84f0c", mapData);
        }
        if (searchTask != null && searchTask instanceof BroadcastSearchTask) {
            configInfo = ((BroadcastSearchTask) searchTask).getTrackingRecord();
            if (configInfo != null) {
                configInfo.setStartTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Mirrors start, but sends a zero timeout to each gateway and then tears down through
     * onDestroy. The timeout handler calls this before it reports.
     */
    @Override
    public void stop() {
        if (devIds == null || devIds.size() == 0 || deviceService == null) {
            L.d(TAG, "no device support");
            return;
        }
        L.d(TAG, "config stop");
        for (String devId : devIds) {
            IDevModel devModel = deviceService.getDevModel(context, devId);
            if (devModel == null) {
                continue;
            }
            // a timeout of 0 ends the configuration on the gateway
            devModel.gatewayRouterConfigExecute(0, devId, token, 0L, new IResultCallback() {
                @Override
                public void onError(String code, String error) {

                }

                @Override
                public void onSuccess() {

                }
            });
        }
        onDestroy();
    }

}
