// Stand-in for the Tuya SDK's TyCommonUtil (not served by any registry); only the members the
// in-repo com.tuya files call.
package com.tuya.smart.android.common.utils;

import java.util.TimeZone;

public final class TyCommonUtil {
    private TyCommonUtil() {
    }

    /** The device's current offset from UTC as "+hh:mm" or "-hh:mm". */
    public static String getTimeZone() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format("%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }
}
