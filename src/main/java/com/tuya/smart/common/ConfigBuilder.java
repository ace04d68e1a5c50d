/*
 * Collects the settings for a network configuration run (SSID, password, token, timeout, interval,
 * Android context and connect listener) through setters, most of them chained, then passes the
 * builder itself to ConfigImpl in build(). The getters let the built object read back whatever was
 * set. Apart from timeout, fields that are never set stay null or zero.
 */
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.home.sdk.api.config.IConfig;
import com.tuya.smart.home.sdk.api.config.IConnectListener;

public class ConfigBuilder {

    private String ssid;

    private String password;

    private String token;

    /**
     * Starts at -1 rather than 0 when setTimeout is never called.
     */
    private long timeout = -1;

    private long interval;

    private Context context;

    private IConnectListener connectListener;

    public ConfigBuilder(Context context) {
        this.context = context;
    }

    public ConfigBuilder setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public ConfigBuilder setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
        return this;
    }

    public ConfigBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    public ConfigBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Unlike the other setters it returns nothing, so it cannot sit in a setter chain.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public IConnectListener getConnectListener() {
        return connectListener;
    }

    public Context getContext() {
        return context;
    }

    public ConfigBuilder setToken(String token){
        this.token = token;
        return this;
    }

    /**
     * Each call creates a new ConfigImpl and passes it this builder.
     */
    public IConfig build() {
        return new ConfigImpl(this);
    }

    public String getToken() {
        return token;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getInterval() {
        return interval;
    }
}
