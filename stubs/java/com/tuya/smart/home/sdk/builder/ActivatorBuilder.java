/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): parameters of a pairing run. */
package com.tuya.smart.home.sdk.builder;

import android.content.Context;

import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class ActivatorBuilder {
    String ssid;
    String password;
    String token;
    Context context;
    ActivatorModelEnum model;
    ITuyaSmartActivatorListener listener;

    public ActivatorBuilder setSsid(String ssid) { this.ssid = ssid; return this; }
    public ActivatorBuilder setContext(Context context) { this.context = context; return this; }
    public ActivatorBuilder setPassword(String password) { this.password = password; return this; }
    public ActivatorBuilder setActivatorModel(ActivatorModelEnum model) { this.model = model; return this; }
    public ActivatorBuilder setToken(String token) { this.token = token; return this; }
    public ActivatorBuilder setListener(ITuyaSmartActivatorListener listener) { this.listener = listener; return this; }

    public String getToken() { return token; }
    public ITuyaSmartActivatorListener getListener() { return listener; }
}
