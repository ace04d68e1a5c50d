// Stand-in for the Tuya SDK's LocationInfo (a geofence: id, centre and radius in metres; not
// served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.sdk.bean;

public class LocationInfo {
    private String geoFenceId;
    private double lat;
    private double lng;
    private float geoFenceRadius;

    public String getGeoFenceId() {
        return geoFenceId;
    }

    public void setGeoFenceId(String geoFenceId) {
        this.geoFenceId = geoFenceId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getGeoFenceRadius() {
        return geoFenceRadius;
    }

    public void setGeoFenceRadius(float geoFenceRadius) {
        this.geoFenceRadius = geoFenceRadius;
    }
}
