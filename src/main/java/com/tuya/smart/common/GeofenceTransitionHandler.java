/*
 * Decides what a single geofence transition leads to. The shared instance, created once through
 * the Holder class, maps enter and exit to the names "enter" and "exit". It looks up the fence API
 * and the account service from ServiceLocator. With a logged-in user it reports the transition
 * through the fence API; otherwise it removes that fence from the device.
 */
package com.tuya.smart.common;

import com.google.android.gms.location.Geofence;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.OnTuyaGeoFenceStatusListener;

public class GeofenceTransitionHandler {
    private static final String TAG = "ooo0ooo00";
    /**
     * Used only by destroy; handleTransition goes through the service found in ServiceLocator
     * instead.
     */
    private GeoFenceBusiness api = new GeoFenceBusiness();

    private GeofenceTransitionHandler() {
    }

    static GeofenceTransitionHandler getInstance() {
        return Holder.INSTANCE;
    }

    public void handleTransition(int transitionType, Geofence geofence) {
        String transitionName;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionName = "enter";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionName = "exit";
                break;
            // Only enter and exit are reported; any other transition type, such as a dwell, is
            // logged and dropped.
            default:
                L.d(TAG, String.format("Geofence transition error: invalid transition type %1$d", transitionType));
                return;
        }
        GeoFenceApi geoFenceApi = ServiceLocator.getService(GeoFenceApi.class);
        AccountService accountService = ServiceLocator.getService(AccountService.class);
        // Without a logged-in user nothing is reported, and when the fence API is present the
        // fence is unregistered so that it stops firing. When the fence API itself is missing,
        // nothing can be done and the transition is dropped.
        if (geoFenceApi == null || accountService == null || accountService.getUser() == null || !accountService.getUser().isLogin()) {
            if (geoFenceApi != null) {
                String finalTransitionName = transitionName;
                geoFenceApi.removeGeoFence(geofence.getRequestId(), new OnTuyaGeoFenceStatusListener() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "user is logout,remove " + geofence.getRequestId() + " " + finalTransitionName + " geofence Success");
                    }

                    @Override
                    public void onFail(Exception e) {
                        L.d(TAG, "user is logout,remove " + geofence.getRequestId() + " " + finalTransitionName + " geofence Fail");
                    }
                });
            }
            return;
        }

        geoFenceApi.reportGeoFenceTransition(geofence.getRequestId(), transitionName);
    }

    public void destroy() {
        if (api != null) {
            api.onDestroy();
        }
    }

    static class Holder {
        static final GeofenceTransitionHandler INSTANCE = new GeofenceTransitionHandler();
    }
}
