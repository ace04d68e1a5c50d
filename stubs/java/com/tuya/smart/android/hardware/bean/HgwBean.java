// Stand-in for the Tuya SDK's HgwBean (a LAN gateway found on the network; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.hardware.bean;

public class HgwBean {
    private String devId;

    /** The id of the device (gateway) on the LAN; DeviceCacheManager2 caches beans by it. */
    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    private String version;

    /** The gateway's LAN protocol version, e.g. "3.3". */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private int active;

    /** Whether the gateway has been activated (an ActiveEnum type). */
    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
