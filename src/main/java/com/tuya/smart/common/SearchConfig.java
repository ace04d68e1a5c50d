/*
 * Holds settings for a device search, set by chaining setters that each return this instance and
 * read back through plain getters. No field is checked, so any of them may be null.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class SearchConfig {

    /**
     * Used when setTimeout is never called.
     */
    private int timeout = 100;
    private SearchCallback callback;
    private String deviceName;
    /**
     * Stored and returned as the same reference, so later changes the caller makes to this list or
     * to the filters array show through the getters.
     */
    private List<SearchDeviceBean> devices;
    private String[] filters;

    public SearchConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public SearchConfig setCallback(SearchCallback callback) {
        this.callback = callback;
        return this;
    }

    public SearchConfig setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public SearchConfig setDevices(List<SearchDeviceBean> devices) {
        this.devices = devices;
        return this;
    }

    public SearchConfig setFilters(String[] filters) {
        this.filters = filters;
        return this;
    }

    public List<SearchDeviceBean> getDevices() {
        return devices;
    }

    public SearchCallback getCallback() {
        return callback;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getTimeout() {
        return timeout;
    }

    public String[] getFilters() {
        return filters;
    }
}
