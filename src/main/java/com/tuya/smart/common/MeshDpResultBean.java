// Missing from the first commit; written from its caller TuyaBleMonitor: an MQTT dp report of a device
// in a mesh (the mesh/parent id, the device and its dps JSON), as the device list manager parses it.
package com.tuya.smart.common;

/**
 * A plain bean that a JSON parser fills through its setters. No field is checked, so any field
 * missing from the message stays null.
 */
public class MeshDpResultBean {
    private String meshId;
    private String devId;
    /**
     * The data points are kept as a raw JSON string. A reader must parse it to get a single data
     * point's value.
     */
    private String dps;

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDps() {
        return dps;
    }

    public void setDps(String dps) {
        this.dps = dps;
    }
}
