// Missing from the first commit; written from its only caller (GwActivatorFactory.newDevActivator):
// pairs a gateway with a token. Like GatewayRouterMultiAutoConnect it waits for the cloud to report
// the devices activated with the token (BroadcastSearchTask), reports each with onActiveSuccess, a
// failure list with onError("1007"), and after timeOut seconds stops with onError("1006"). Handing
// the token to the gateway itself is the gateway's LAN protocol, which appears nowhere in the repo,
// so it is not done here: the gateway must get the token by other means.
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * Driven by the caller through start and stop, and by BroadcastSearchTask through the
 * GwDevListener callbacks, which report on to the builder's listener.
 */
public class DevActivator implements ITuyaActivator, GwDevListener {

    private final TuyaGwActivatorBuilder builder;
    /**
     * Bound to the main looper, so the timeout fires on the main thread; stop can cancel it
     * because it was posted on this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Stops the search before reporting, so no onActiveSuccess arrives after the timeout
            // error.
            stop();
            builder.getListener().onError("1006", "time out");
        }
    };
    private BroadcastSearchTask searchTask;

    public DevActivator(TuyaGwActivatorBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void start() {
        // Calling start again first cancels the earlier timeout and search, so two never run at
        // once.
        stop();
        searchTask = new BroadcastSearchTask(builder.getContext(), builder.getToken(), this);
        searchTask.startSearch();
        // getTimeOut is in seconds; for example 100 becomes a delay of 100000 ms.
        handler.postDelayed(timeoutTask, builder.getTimeOut() * 1000);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(timeoutTask);
        // The null check lets stop be called before start or twice; clearing the field makes the
        // next stop skip onDestroy.
        if (searchTask != null) {
            searchTask.onDestroy();
            searchTask = null;
        }
    }

    /**
     * Only the name, id and icon URL are copied. The search and the timeout keep running, so more
     * devices can follow and onError("1006") still comes unless the caller calls stop.
     */
    @Override
    public void onDevOnline(GwDevResp devResp) {
        DeviceBean deviceBean = new DeviceBean();
        deviceBean.setName(devResp.getName());
        deviceBean.setDevId(devResp.getId());
        deviceBean.setIconUrl(devResp.getIconUrl());
        builder.getListener().onActiveSuccess(deviceBean);
    }

    @Override
    public void onDevListOnline(List<GwDevResp> list) {
    }

    @Override
    public void onFindErrorList(List<ConfigErrorRespBean> configErrorRespBeans) {
        // The whole error list goes into the message as JSON text; the search is not stopped.
        builder.getListener().onError("1007", JSON.toJSONString(configErrorRespBeans));
    }
}
