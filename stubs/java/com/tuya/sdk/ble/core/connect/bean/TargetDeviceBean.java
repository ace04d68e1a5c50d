// Stand-in for the Tuya BLE SDK's TargetDeviceBean (not served by any registry): one device the
// connection manager is to connect (or configure), as com.tuya.smart.common.BleConnectHelper fills it.
package com.tuya.sdk.ble.core.connect.bean;

import com.tuya.smart.android.ble.builder.BleConnectBuilder;

import java.util.Map;

public class TargetDeviceBean {
    public String devId;
    public String uuid;
    public String productId;
    public String deviceName;
    public String localKey;
    public String address;
    public int deviceType = -1;
    public boolean isDirectly;
    public BleConnectBuilder.Level level = BleConnectBuilder.Level.NORMAL;
    public Map<String, Object> params;

    @Override
    public String toString() {
        return "TargetDeviceBean{devId='" + devId + "', uuid='" + uuid + "', deviceName='" + deviceName
                + "', address='" + address + "', deviceType=" + deviceType + ", isDirectly=" + isDirectly
                + ", level=" + level + "}";
    }
}
