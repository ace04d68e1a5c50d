// Stand-in for the Tuya SDK's SigMeshBean (a SIG mesh as the cloud describes it: its id and its
// application and network keys; not served by any registry); only the members the in-repo
// com.tuya files call.
package com.tuya.smart.sdk.bean;

public class SigMeshBean {
    private String meshId;
    private String appkey;
    private String netWorkkey;

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getNetWorkkey() {
        return netWorkkey;
    }

    public void setNetWorkkey(String netWorkkey) {
        this.netWorkkey = netWorkkey;
    }
}
