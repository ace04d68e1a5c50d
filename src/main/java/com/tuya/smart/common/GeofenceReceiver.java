// Missing from the first commit; written from its callers (GeofenceManager's PendingIntent, the
// manifest entry): takes the geofence broadcast from Play Services and queues it for
// GeofenceIntentService.
package com.tuya.smart.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread and must return quickly, so the intent is handed to
        // GeofenceIntentService instead of being handled here.
        GeofenceIntentService.enqueueGeofenceEvent(context, intent);
    }
}
