// Stand-in for the Tuya SDK's MeshLogUploadDataBean (one mesh log entry for upload; not served by
// any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.blemesh.bean;

import java.util.Map;

public class MeshLogUploadDataBean {
    private int type;
    private String devId;
    private String des;
    private Map<String, Object> dps;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }
}
