// Missing from the first commit; written from its caller (TuyaPushManager): the compensation
// message MQTT brings (a message id, an event name and when it was sent), filled from the
// message's JSON.
package com.tuya.smart.common;

/**
 * A plain bean that a JSON parser fills. messageId and eventName stay null when the message lacks
 * them.
 */
public class MqCompensationEvent {
    private String messageId;
    private String eventName;
    /**
     * Stays 0 when the JSON carries no timestamp, because a long field defaults to 0. Its unit is
     * whatever the sender used.
     */
    private long timeStamp;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
