/*
 * Receives geofence events from Play services as queued background work and hands each triggered
 * fence to the shared transition handler. enqueueGeofenceEvent queues the intent, and onHandleWork
 * later runs it on a background thread. handleGeofenceIntent reads the event from the intent, and
 * handleTriggeredGeofences passes every fence in it, together with the event's single transition
 * type, to GeofenceTransitionHandler. Events that carry an error are only logged.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceIntentService extends JobIntentService {
    private static final String TAG = GeofenceIntentService.class.getSimpleName();

    public GeofenceIntentService() {
    }

    public static void enqueueGeofenceEvent(Context context, Intent intent) {
        // JobIntentService expects one fixed job id for all work queued to the same service class,
        // so every call passes the same id.
        enqueueWork(context, GeofenceIntentService.class, 111, intent);
    }

    /**
     * Turns a geofencing status code into a log message; any code other than the three listed
     * falls to the generic text.
     */
    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case 1000:
                return "Geofence service is not available now";
            case 1001:
                return "Your app has registered too many geofences";
            case 1002:
                return "You have provided too many PendingIntents to the addGeofences() call";
            default:
                return " Unknown error: the Geofence service is not available now";
        }
    }

    private void handleTriggeredGeofences(List<Geofence> triggeringGeofences, int geofenceTransition) {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            ids.add(geofence.getRequestId());
            GeofenceTransitionHandler.getInstance().handleTransition(geofenceTransition, geofence);
        }
        // The ids are logged once, after every fence in the list has been handed on.
        L.d(TAG, "1: " + Arrays.toString(ids.toArray()));
    }

    protected void handleGeofenceIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // No event can be read from an intent that carries no geofencing data, so such work is
        // dropped quietly.
        if (event == null)
            return;
        // An event with an error has no usable fences or transition, so only its message is
        // logged.
        if (event.hasError()) {
            String message = getErrorString(event.getErrorCode());
            L.e(TAG, message);
        } else {
            int transitionType = event.getGeofenceTransition();
            List<Geofence> geofences = event.getTriggeringGeofences();
            handleTriggeredGeofences(geofences, transitionType);
        }
    }

    protected void onHandleWork(Intent intent) {
        handleGeofenceIntent(intent);
    }
}
