// Stand-in for the Tuya SDK's TuyaGeoFence (a fence as the cloud lists it, parsed by fastjson; not
// served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.sdk.map.bean;

public class TuyaGeoFence {
    private String fenceId;
    private String extraInfo;
    private String expr;

    public String getFenceId() {
        return fenceId;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }
}
