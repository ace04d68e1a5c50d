// Missing from the first commit; written from its caller (GatewayRouterMultiAutoConnect): the search
// for the devices that come online with a configuration token. As the BLE Wi-Fi controllers here do,
// it asks the cloud for the devices activated with the token (BleBusiness.requestDeviceToken, with
// characters 2 to 10 of a token of 10 or more) every 2 s until it is destroyed or the token expires,
// tells the listener of each online device once, and of the failed ones once. It also holds the
// tracking record its caller fills.
package com.tuya.smart.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BroadcastSearchTask implements SearchTask {

    private static final long RETRY_DELAY_MS = 2000;

    private final String token;
    private final GwDevListener listener;
    private final BleBusiness business = new BleBusiness();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> onlineIds = new HashSet<>();
    private final TrackingRecord trackingRecord = new TrackingRecord(new HashMap<>(), new HashMap<>(), new HashMap<>());
    private final Runnable queryTask = this::query;
    private boolean errorsReported;
    private volatile boolean running;

    public BroadcastSearchTask(Context context, String token, GwDevListener listener) {
        this.token = token;
        this.listener = listener;
    }

    public TrackingRecord getTrackingRecord() {
        return trackingRecord;
    }

    @Override
    public void startSearch() {
        running = true;
        handler.post(queryTask);
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(queryTask);
        business.onDestroy();
    }

    private void query() {
        if (!running) {
            return;
        }
        String subToken = token.length() >= 10 ? token.substring(2, 10) : token;
        business.requestDeviceToken(subToken, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse response, ConfigDevResp result, String apiName) {
                if (running && !TextUtils.equals(response.getErrorCode(), "EXPIRE")) {
                    handler.postDelayed(queryTask, RETRY_DELAY_MS);
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, ConfigDevResp result, String apiName) {
                if (!running) {
                    return;
                }
                List<GwDevResp> online = new ArrayList<>();
                if (result != null && result.getSuccessDevices() != null) {
                    for (GwDevResp devResp : result.getSuccessDevices()) {
                        if (devResp.isOnline && onlineIds.add(devResp.getId())) {
                            online.add(devResp);
                        }
                    }
                }
                for (GwDevResp devResp : online) {
                    listener.onDevOnline(devResp);
                }
                if (!online.isEmpty()) {
                    listener.onDevListOnline(online);
                }
                if (!errorsReported && result != null && result.getErrorDevices() != null
                        && !result.getErrorDevices().isEmpty()) {
                    errorsReported = true;
                    listener.onFindErrorList(result.getErrorDevices());
                }
                if (running) {
                    handler.postDelayed(queryTask, RETRY_DELAY_MS);
                }
            }
        });
    }
}
