// Stand-in for the Tuya SDK's TuyaGwActivatorBuilder (parameters of a gateway's pairing; not
// served by any registry); the values DevActivator reads and the setters that fill them.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;

import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;

public class TuyaGwActivatorBuilder {
    private Context context;
    private ITuyaSmartActivatorListener listener;
    private long timeOut;
    private String token;

    public TuyaGwActivatorBuilder setContext(Context context) { this.context = context; return this; }
    public TuyaGwActivatorBuilder setListener(ITuyaSmartActivatorListener listener) { this.listener = listener; return this; }
    /** In seconds. */
    public TuyaGwActivatorBuilder setTimeOut(long timeOut) { this.timeOut = timeOut; return this; }
    public TuyaGwActivatorBuilder setToken(String token) { this.token = token; return this; }

    public Context getContext() { return context; }
    public ITuyaSmartActivatorListener getListener() { return listener; }
    public long getTimeOut() { return timeOut; }
    public String getToken() { return token; }
}
