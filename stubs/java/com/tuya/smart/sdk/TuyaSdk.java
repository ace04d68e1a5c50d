// Stand-in for the Tuya SDK's TuyaSdk (not served by any registry); only the members the included
// com.tuya files call. The application is the one TuyaHomeSdk.init was given; the event bus is
// greenrobot EventBus's default bus (the same one TuyaSmartSdk gives).
package com.tuya.smart.sdk;

import android.app.Application;
import android.content.Context;

import com.tuya.smart.home.sdk.StandInCloud;

import de.greenrobot.event.EventBus;

public final class TuyaSdk {
    private TuyaSdk() {
    }

    public static Application getApplication() {
        Context context = StandInCloud.get().getContext();
        return context == null ? null : (Application) context.getApplicationContext();
    }

    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }
}
