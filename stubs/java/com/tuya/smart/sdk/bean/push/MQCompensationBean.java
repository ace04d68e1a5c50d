// Stand-in for the Tuya SDK's MQCompensationBean (a compensation message that came by MQTT; not
// served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.sdk.bean.push;

public class MQCompensationBean {
    private final String messageId;
    private final String eventName;
    private final long timeStamp;

    public MQCompensationBean(String messageId, String eventName, long timeStamp) {
        this.messageId = messageId;
        this.eventName = eventName;
        this.timeStamp = timeStamp;
    }
}
