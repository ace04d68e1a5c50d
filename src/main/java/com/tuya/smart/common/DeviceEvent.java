/*
 * Immutable value holding a numeric device id, an optional value and an event kind, all fixed by
 * the constructor.
 */
package com.tuya.smart.common;

/**
 * Event posted by DeviceEventSender: a device id, an optional value and the kind of event
 * (0 = device event, 1 = status event, 2 = event with a value).
 */
public class DeviceEvent {
    /**
     * A long, unlike the String device ids elsewhere in this package.
     */
    private final long devId;
    private final String value;
    private final int type;

    /**
     * Leaves value null, so getValue then returns null.
     */
    public DeviceEvent(long devId, int type) {
        this(devId, null, type);
    }

    public DeviceEvent(long devId, String value, int type) {
        this.devId = devId;
        this.value = value;
        this.type = type;
    }

    public long getDevId() {
        return devId;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
