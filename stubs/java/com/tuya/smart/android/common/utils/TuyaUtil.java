// Stand-in for the Tuya SDK's TuyaUtil (not served by any registry); only the member the in-repo
// com.tuya files call.
package com.tuya.smart.android.common.utils;

public final class TuyaUtil {
    private TuyaUtil() {
    }

    /** True when the protocol version (e.g. "3.3") is at least min; false for none or a non-number. */
    public static boolean checkHgwVersion(String version, float min) {
        if (version == null) {
            return false;
        }
        try {
            return Float.parseFloat(version.trim()) >= min;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
