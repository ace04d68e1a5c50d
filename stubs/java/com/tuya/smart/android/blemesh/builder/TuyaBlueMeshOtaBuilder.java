// Stand-in for the Tuya mesh SDK's TuyaBlueMeshOtaBuilder (the settings of a mesh device's firmware
// update; not served by any registry); only the device id, which the in-repo com.tuya files read.
package com.tuya.smart.android.blemesh.builder;

public class TuyaBlueMeshOtaBuilder {
    private String devId;

    public TuyaBlueMeshOtaBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public String getDevId() {
        return devId;
    }
}
