// Stand-in for the Tuya BLE SDK's ConfigErrorBean (not served): details of a failed pairing handed to
// the config listeners (e.g. the existing binding of a device that is already bound).
package com.tuya.smart.android.ble.api;

public class ConfigErrorBean {
    public String devId;
    public String errorCode;
    public String errorMsg;
    public String iconUrl;
    public String name;
}
