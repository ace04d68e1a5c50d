/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): a cloud device. */
package com.tuya.smart.sdk.bean;

public class DeviceBean {
    public String devId;
    private final String name;
    private final boolean infraredWifi;
    private final java.util.Map<String, com.tuya.smart.android.device.bean.SchemaBean> schemaMap = new java.util.HashMap<>();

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

    private final java.util.Map<String, Object> dps = new java.util.HashMap<>();

    /** The device's last known data-point values by dp id. */
    public java.util.Map<String, Object> getDps() {
        return dps;
    }

    /** Virtual (simulated) devices; the stand-in cloud's devices are real ones. */
    public boolean isVirtual() {
        return false;
    }

    /** The device's data-point schemas by dp id (the IR blasters of the stand-in cloud have none). */
    public java.util.Map<String, com.tuya.smart.android.device.bean.SchemaBean> getSchemaMap() {
        return schemaMap;
    }

    @Override
    public String toString() {
        return name;
    }
}
