/*
 * Wraps a device id, and optionally a string value, in a DeviceEvent and passes it to
 * BaseEventSender.send, with each method using its own integer: 0, 1 or 2.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.base.event.BaseEventSender;

public class DeviceEventSender extends BaseEventSender {
    public static void sendEvent(long devId) {
        BaseEventSender.send(new DeviceEvent(devId, 0));
    }

    public static void sendEventWithValue(long devId, String value) {
        BaseEventSender.send(new DeviceEvent(devId, value, 2));
    }

    public static void sendStatusEvent(long devId) {
        BaseEventSender.send(new DeviceEvent(devId, 1));
    }
}
