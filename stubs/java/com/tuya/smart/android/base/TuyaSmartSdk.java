// Stand-in for the Tuya SDK's TuyaSmartSdk (not served by any registry); only the members the included
// com.tuya files call. The SDK's event bus is greenrobot EventBus (de.greenrobot:eventbus), its default bus.
package com.tuya.smart.android.base;

import de.greenrobot.event.EventBus;

public final class TuyaSmartSdk {
    private TuyaSmartSdk() {
    }

    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }
}
