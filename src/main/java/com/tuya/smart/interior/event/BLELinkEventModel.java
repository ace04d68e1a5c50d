/*
 * Carries a device id and its online flag, with plain accessors and a toString showing both.
 */
package com.tuya.smart.interior.event;

public class BLELinkEventModel {
    /**
     * The fields are package-private, so classes in this package can set them without the setters.
     */
    String devId;
    boolean isOnline;

    public String getDevId() {
        return devId;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    @Override
    public String toString() {
        return "BLELinkEventModel{" +
                "devId='" + devId + '\'' +
                ", isOnline=" + isOnline +
                '}';
    }
}
