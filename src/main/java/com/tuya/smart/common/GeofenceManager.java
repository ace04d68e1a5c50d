/*
 * Keeps the device's Play services geofences in step with the fence list held on the server, and
 * reports fence transitions back to the server. loadGeoFences fetches the list, addTuyaFence turns
 * each entry into a LocationInfo, and addGeoFence checks permission and the local id set. It then
 * removes any earlier registration with the same id before addGeofence registers the fence with
 * the shared PendingIntent. fenceIds mirrors the registered ids and is saved to preferences after
 * every change, so a duplicate add is skipped even across process restarts. The removal methods
 * create the client that addGeofence relies on.
 */
package com.tuya.smart.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tuya.sdk.map.bean.TuyaGeoFence;
import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.scene.ConditionExtraInfoBean;
import com.tuya.smart.sdk.api.OnTuyaGeoFenceStatusListener;
import com.tuya.smart.sdk.bean.LocationInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GeofenceManager implements GeoFenceApi {
    private static final String TAG = "ooo0ooo0o";
    /**
     * Besides its name, this is the tolerance in milliseconds that isBootTimeChanged uses when
     * comparing estimated boot times.
     */
    public static final int DEBOUNCE_INTERVAL_MS = 5000;
    private PendingIntent pendingIntent; //延迟广播
    private GeofencingClient geofencingClient; //地理围栏客户端
    /**
     * Ids of fences this manager has registered successfully. The constructor loads it from
     * preferences, and every change is written back at once.
     */
    private HashSet<String> fenceIds;
    private Context context;

    public GeofenceManager(Context context) {
        this.context = context.getApplicationContext();
        fenceIds = PreferencesUtil.getStringSet("key_geofence_ids");
        // Stored fence ids are dropped when the device has rebooted since the last start
        if (isBootTimeChanged()) {
            // This empties both the stored set and fenceIds, so every fence is registered again.
            clearFenceIds();
        }
    }

    private GeofencingRequest buildRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Asks Play services to fire an enter event right away when the device is already inside
        // the region at registration.
        builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Assumes geofencingClient is already set; addGeoFence only reaches this through
     * removeGeoFence, which creates the client first. The id is recorded only on success, so a
     * failed add can be retried by a later addGeoFence call.
     */
    private void addGeofence(Geofence geofence, LocationInfo info, final OnTuyaGeoFenceStatusListener listener) {
        geofencingClient.addGeofences(buildRequest(geofence), getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        L.d(TAG, info.getGeoFenceId() + " geofence add success");
                        fenceIds.add(info.getGeoFenceId());
                        PreferencesUtil.set("key_geofence_ids", fenceIds);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                L.d(TAG, info.getGeoFenceId() + " geofence add fail " + e.toString());
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        });
    }

    private void addTuyaFence(TuyaGeoFence fence) {
        final LocationInfo info = new LocationInfo();
        // An entry without an id, without parsable extra info, or without both latitude and
        // longitude in its centre is skipped with no log.
        if (fence.getFenceId() != null) {
            //地理围栏id
            info.setGeoFenceId(fence.getFenceId());
            //地理围栏关键配置信息
            ConditionExtraInfoBean conditionExtraInfoBean = JSON.parseObject(fence.getExtraInfo(), ConditionExtraInfoBean.class);
            if (conditionExtraInfoBean != null) {
                Map<String, Double> center = conditionExtraInfoBean.getCenter();
                if (center != null) {
                    Double lat = center.get("latitude");
                    Double lng = center.get("longitude");
                    if (lat != null && lng != null) {
                        info.setLat(lat);
                        info.setLng(lng);
                        info.setGeoFenceRadius(conditionExtraInfoBean.getRadius());
                        // Any expression containing "enter" registers an enter fence, and every
                        // other expression registers an exit fence. For example, an expression
                        // with "exit" in it gives GEOFENCE_TRANSITION_EXIT.
                        final int type = fence.getExpr().contains("enter") ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                        addGeoFence(type, info, new OnTuyaGeoFenceStatusListener() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, info.getGeoFenceId() + (type == Geofence.GEOFENCE_TRANSITION_ENTER ? " enter" : " exit") + " add GeoFence success");
                            }

                            @Override
                            public void onFail(Exception e) {
                                L.d(TAG, info.getGeoFenceId() + (type == Geofence.GEOFENCE_TRANSITION_ENTER ? " enter" : " exit") + " add GeoFence Fail");
                            }
                        });
                    }
                }
            }
        }
    }

    private void removeFenceId(String fenceId) {
        fenceIds.remove(fenceId);
        PreferencesUtil.set("key_geofence_ids", fenceIds);
    }

    private void clearFenceIds() {
        fenceIds = new HashSet<String>();
        PreferencesUtil.set("key_geofence_ids", fenceIds);
    }

    /**
     * Compares the estimated boot time, wall clock minus time since boot, with the one saved at
     * the last start. For example, a saved value of 1,000,000 and a current value of 1,003,000
     * differ by 3,000, which is within the 5,000 tolerance, so the result is false. A current
     * value of 1,010,000 gives true. A boot time earlier than the saved one also gives false.
     */
    private boolean isBootTimeChanged() {
        long preStartTime = PreferencesUtil.getLong("key_start_time");
        // Estimated boot time of the device
        long curStartTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // The new value is saved before comparing, so the next start compares against this one.
        PreferencesUtil.set("key_start_time", curStartTime);
        return curStartTime - preStartTime > DEBOUNCE_INTERVAL_MS;
    }

    /**
     * Built once and cached, so adds and removeAllGeoFences use the same PendingIntent. Removing
     * by that intent therefore drops every fence registered here.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private void fetchGeofences() {
        GeoFenceBusiness business = new GeoFenceBusiness();
        business.queryFences(new Business.ResultListener<ArrayList<TuyaGeoFence>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<TuyaGeoFence> tuyaGeoFences, String s) {
                L.d(TAG, businessResponse.getErrorCode() + " " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<TuyaGeoFence> tuyaGeoFences, String s) {
                L.d(TAG, businessResponse.getResult());
                // Only adds fences; fences that were dropped from the server list stay registered.
                if (tuyaGeoFences != null && tuyaGeoFences.size() > 0) {
                    for (TuyaGeoFence geoFence : tuyaGeoFences) {
                        addTuyaFence(geoFence);
                    }
                }
            }
        });
    }

    /**
     * Pulls the fence list from the server and registers each fence; it removes nothing.
     */
    @Override
    public void loadGeoFences() {
        //地理围栏信息拉取，然后添加地理围栏
        fetchGeofences();

    }

    /**
     * Returns without calling the listener when permission is missing, when the id is already in
     * fenceIds, or when any exception is thrown. The listener is called only after the add itself
     * succeeds or fails.
     */
    @Override
    public void addGeoFence(int transitionType, LocationInfo locationInfo, final OnTuyaGeoFenceStatusListener listener) {
        try {
            final LocationInfo info = locationInfo;
            final Geofence geofence = new Geofence.Builder()
                    .setRequestId(locationInfo.getGeoFenceId())
                    .setCircularRegion(locationInfo.getLat(), locationInfo.getLng(), locationInfo.getGeoFenceRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transitionType)
                    .build();
            // Without fine location, the fence is skipped with only a log line.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION ) == android.content.pm.PackageManager.PERMISSION_GRANTED){
                if (fenceIds.contains(info.getGeoFenceId())) {
                    L.d(TAG, info.getGeoFenceId() + " is already register");
                } else {
                    // The add runs whether the removal succeeds or fails, so an older registration
                    // with the same id is replaced. A failed removal usually just means there was
                    // nothing to remove.
                    removeGeoFence(info.getGeoFenceId(), new OnTuyaGeoFenceStatusListener() {
                        @Override
                        public void onSuccess() {
                            addGeofence(geofence, info, listener);
                        }

                        @Override
                        public void onFail(Exception e) {
                            addGeofence(geofence, info, listener);
                        }
                    });

                }
            }else {
                L.d(TAG,android.Manifest.permission.ACCESS_FINE_LOCATION + " is denied");
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 移除地理围栏
     */
    @Override
    public void removeAllGeoFences(final OnTuyaGeoFenceStatusListener listener) {
        try {
            if (geofencingClient == null) {
                geofencingClient = LocationServices.getGeofencingClient(context);
            }
            // Removes by PendingIntent rather than by id, so fences registered here but missing
            // from fenceIds are removed too.
            geofencingClient.removeGeofences(getPendingIntent())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (listener != null) {
                                listener.onFail(e);
                            }
                            L.d(TAG, "geofence remove all fail " + e.toString());
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            // The local set is cleared only on success; after a failure the stored
                            // ids stay as they were.
                            clearFenceIds();
                            L.d(TAG, "geofence remove all success");
                        }
                    });
        } catch (Throwable ignore) {
        }
    }


    /**
     * 删除单个地理围栏
     */
    @Override
    public void removeGeoFence(final String fenceId, final OnTuyaGeoFenceStatusListener listener) {
        try {
            if (geofencingClient == null) {
                geofencingClient = LocationServices.getGeofencingClient(context);
            }
            List<String> fences = new ArrayList<>();
            fences.add(fenceId);
            geofencingClient.removeGeofences(fences)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (listener != null) {
                                listener.onFail(e);
                            }
                            L.d(TAG, fenceId + " geofence remove fail" + e.toString());
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // The listener runs before the id is dropped. In addGeoFence this
                            // listener only starts a new asynchronous add, whose success later
                            // puts the id back into the set.
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            removeFenceId(fenceId);
                            L.d(TAG, fenceId + " geofence remove success");
                        }
                    });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Reports the transition of a geofence.
     */
    @Override
    public void reportGeoFenceTransition(final String fenceId, final String actionExtra) {
        GeoFenceBusiness business = new GeoFenceBusiness();
        // An empty or null id sends nothing and calls no callback; both results are only logged.
        if (!TextUtils.isEmpty(fenceId)) {
            business.reportFencePass(fenceId, actionExtra, new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    L.d(TAG, fenceId + " " + actionExtra + " report onFailure");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    L.d(TAG, fenceId + " " + actionExtra + " report onSuccess");
                }
            });
        }
    }


}
