// Stand-in for the Tuya SDK's SubDeviceRelationUpdateEventModel (not served by any registry): a sub-device moved between meshes/gateways.
package com.tuya.smart.interior.event;

public class SubDeviceRelationUpdateEventModel {
    private final String meshId;
    private final String devId;
    private final int type;

    public SubDeviceRelationUpdateEventModel(String meshId, String devId, int type) {
        this.meshId = meshId;
        this.devId = devId;
        this.type = type;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getDevId() {
        return devId;
    }

    public int getType() {
        return type;
    }
}
