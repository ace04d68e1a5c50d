// Missing from the first commit; written from its callers (the BLE controllers' time replies,
// which send it as 4 bytes after the time): the phone's current offset from UTC, in minutes.
package com.tuya.smart.common;

import java.util.TimeZone;

/**
 * Gives the default time zone's UTC offset at this moment, in whole minutes.
 */
public class TimeZoneUtils {

    public static int getTimeZoneOffset() {
        // Includes any daylight saving now in effect; UTC+5:30 gives 19800000 ms / 60000 = 330.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
}
