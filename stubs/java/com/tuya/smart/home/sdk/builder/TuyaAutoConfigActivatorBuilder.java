// Stand-in for the Tuya SDK's TuyaAutoConfigActivatorBuilder (parameters of router configuration
// on several gateways; not served by any registry); the getters the in-repo files call and the
// setters that fill them.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;

import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;

import java.util.List;

public class TuyaAutoConfigActivatorBuilder {
    private Context context;
    private ITuyaSmartActivatorListener listener;
    private List<String> devIds;
    private long timeOut;
    private String token;

    public TuyaAutoConfigActivatorBuilder setContext(Context context) { this.context = context; return this; }
    public TuyaAutoConfigActivatorBuilder setListener(ITuyaSmartActivatorListener listener) { this.listener = listener; return this; }
    public TuyaAutoConfigActivatorBuilder setDevIds(List<String> devIds) { this.devIds = devIds; return this; }
    /** In seconds. */
    public TuyaAutoConfigActivatorBuilder setTimeOut(long timeOut) { this.timeOut = timeOut; return this; }
    public TuyaAutoConfigActivatorBuilder setToken(String token) { this.token = token; return this; }

    public Context getContext() { return context; }
    public ITuyaSmartActivatorListener getListener() { return listener; }
    public List<String> getDevIds() { return devIds; }
    public long getTimeOut() { return timeOut; }
    public String getToken() { return token; }
}
