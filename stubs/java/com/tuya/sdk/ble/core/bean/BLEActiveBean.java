// Stand-in for the Tuya BLE SDK's BLEActiveBean (the cloud's answer to activating a BLE device;
// not served by any registry); plain fields, filled by fastjson from the cloud's answer.
package com.tuya.sdk.ble.core.bean;

public class BLEActiveBean {
    private String devId;
    private String localKey;
    private String errorCode;
    private String errorMsg;
    private String iconUrl;
    private String name;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
