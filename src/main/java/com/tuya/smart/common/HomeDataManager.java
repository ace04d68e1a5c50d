// Missing from the first commit; written from its caller (DeviceMultiControlImpl): the home
// module's lookup of which home a device belongs to (0 when none).
package com.tuya.smart.common;

public interface HomeDataManager {
    /**
     * Looks a home up by device id alone, so each device yields a single home id.
     */
    long getHomeIdByDevId(String devId);
}
