// Stand-in for the Tuya SDK's PhoneUtil (facts about this phone; not served by any registry); only
// the members the in-repo com.tuya files call.
package com.tuya.smart.android.common.utils;

import android.content.Context;
import android.provider.Settings;

public final class PhoneUtil {
    private PhoneUtil() {
    }

    /** This install's device id (Android's ANDROID_ID). */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
