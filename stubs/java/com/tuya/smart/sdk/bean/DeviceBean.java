/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): a cloud device. */
package com.tuya.smart.sdk.bean;

public class DeviceBean {
    public String devId;
    private final String name;
    private final boolean infraredWifi;

    public DeviceBean(String devId, String name, boolean infraredWifi) {
        this.devId = devId;
        this.name = name;
        this.infraredWifi = infraredWifi;
    }

    public String getDevId() {
        return devId;
    }

    public String getName() {
        return name;
    }

    /** True for a Wi-Fi infrared transmitter. */
    public boolean isInfraredWifi() {
        return infraredWifi;
    }

    @Override
    public String toString() {
        return name;
    }
}
