// Stand-in for the Tuya BLE SDK's TuyaBleManager (its BLE manager singleton; not served by any
// registry); only the members the included com.tuya files call: the current home id.
package com.tuya.sdk.ble.core.open;

public enum TuyaBleManager {
    INSTANCE;

    private volatile long homeId;

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }
}
