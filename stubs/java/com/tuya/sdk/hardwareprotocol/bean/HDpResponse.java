// Stand-in for the Tuya SDK's HDpResponse (the data points in a device's LAN frame, parsed from its
// JSON by fastjson; not served by any registry); the fields HardwareManager reads.
package com.tuya.sdk.hardwareprotocol.bean;

public class HDpResponse {
    private String dps;
    private long t;
    private String cid;
    private int ctype;
    private String mbid;

    /** The data points as JSON text. */
    public String getDps() { return dps; }
    public void setDps(String dps) { this.dps = dps; }
    /** The time the device gives with them. */
    public long getT() { return t; }
    public void setT(long t) { this.t = t; }
    /** The node the data points are from; empty or the device's id for the device itself. */
    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    /** 2 for a sub-device named by mbid. */
    public int getCtype() { return ctype; }
    public void setCtype(int ctype) { this.ctype = ctype; }
    public String getMbid() { return mbid; }
    public void setMbid(String mbid) { this.mbid = mbid; }
}
