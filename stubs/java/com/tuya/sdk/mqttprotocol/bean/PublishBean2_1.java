// Stand-in for the Tuya SDK's PublishBean2_1 (a protocol 2.1 message body: protocol number,
// sequence, time and data; not served by any registry).
package com.tuya.sdk.mqttprotocol.bean;

public class PublishBean2_1 extends PublishBean2_2 {
    private int s;

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }
}
