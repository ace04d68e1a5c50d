// Missing from the first commit; written from its caller HardwareManager: shows the SDK service's
// notification through the system's notification manager (with the application TuyaSdk was given).
// Nothing is shown while no notification is set.
package com.tuya.smart.common;

import android.app.Notification;
import android.content.Context;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * Shares its name with android.app.NotificationManager. That is why the system class is written
 * out in full below.
 */
public class NotificationManager {
    private static final NotificationManager INSTANCE = new NotificationManager();

    private NotificationManager() {
    }

    /**
     * One instance is created when the class loads, and every caller shares it.
     */
    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    public void show(int id, Notification notification) {
        Context context = TuyaSdk.getApplication();
        // Returns quietly when there is no notification, or when the SDK has no application yet to
        // get the system service from.
        if (notification == null || context == null) {
            return;
        }
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id that is already showing replaces that notification instead of
        // adding a second one.
        manager.notify(id, notification);
    }
}
