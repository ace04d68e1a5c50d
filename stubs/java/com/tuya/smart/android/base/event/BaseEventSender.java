// Stand-in for the Tuya SDK's BaseEventSender (not served by any registry); only the members the included
// com.tuya files call: send posts the event on the SDK event bus.
package com.tuya.smart.android.base.event;

import com.tuya.smart.android.base.TuyaSmartSdk;

public class BaseEventSender {
    public static void send(Object event) {
        TuyaSmartSdk.getEventBus().post(event);
    }
}
