// Stand-in for the Tuya SDK's PublishBean (a message published to a gateway: protocol version,
// time, gateway id, protocol number and data; not served by any registry).
package com.tuya.sdk.mqttprotocol.bean;

public class PublishBean {
    private String pv;
    private long t;
    private String gwId;
    private int protocol;
    private String data;

    public void setPv(String pv) {
        this.pv = pv;
    }

    public void setT(long t) {
        this.t = t;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
