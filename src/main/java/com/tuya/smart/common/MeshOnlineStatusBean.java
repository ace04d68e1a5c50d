// Missing from the first commit; written from its caller TuyaBleMonitor: an MQTT report of which node
// ids of a mesh went online and offline, as the device list manager parses it.
package com.tuya.smart.common;

import java.util.List;

/**
 * A plain bean filled from the report's JSON. Nothing initializes the lists, so a list the report
 * leaves out reads null, not empty.
 */
public class MeshOnlineStatusBean {
    private String meshId;
    private String devId;
    /**
     * Holds node ids as strings, not device ids. A node listed here came online in this report.
     */
    private List<String> online;
    private List<String> offline;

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

    /**
     * The getters and setters pass the lists by reference, so a caller that edits a returned list
     * changes the bean.
     */
    public List<String> getOnline() {
        return online;
    }

    public void setOnline(List<String> online) {
        this.online = online;
    }

    public List<String> getOffline() {
        return offline;
    }

    public void setOffline(List<String> offline) {
        this.offline = offline;
    }
}
