// Stand-in for the Tuya SDK's ZigbeeSubDevDpUpdateEventModel (not served by any registry): dps reported by a gateway sub-device.
package com.tuya.smart.interior.event;

public class ZigbeeSubDevDpUpdateEventModel {
    private final String meshId;
    private final String devId;
    private final String dps;

    public ZigbeeSubDevDpUpdateEventModel(String meshId, String devId, String dps) {
        this.meshId = meshId;
        this.devId = devId;
        this.dps = dps;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getDevId() {
        return devId;
    }

    public String getDps() {
        return dps;
    }
}
