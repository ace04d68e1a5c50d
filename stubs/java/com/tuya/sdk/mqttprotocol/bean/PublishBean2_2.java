// Stand-in for the Tuya SDK's PublishBean2_2 (a protocol 2.2 message body: protocol number, time
// and data; not served by any registry).
package com.tuya.sdk.mqttprotocol.bean;

public class PublishBean2_2 {
    private int protocol;
    private long t;
    private Object data;

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
