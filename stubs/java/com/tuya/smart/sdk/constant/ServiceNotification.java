// Stand-in for the Tuya SDK's ServiceNotification (the notification the SDK's service shows; not
// served by any registry); only the members the in-repo com.tuya files call. None is set here.
package com.tuya.smart.sdk.constant;

import android.app.Notification;

public final class ServiceNotification {
    private static final ServiceNotification INSTANCE = new ServiceNotification();

    private int notificationId;
    private Notification notification;

    private ServiceNotification() {
    }

    public static ServiceNotification getInstance() {
        return INSTANCE;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /** Null while none is set. */
    public Notification getNotification() {
        return notification;
    }
}
