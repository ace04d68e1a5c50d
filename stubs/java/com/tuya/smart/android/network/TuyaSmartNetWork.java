// Stand-in for the Tuya SDK's TuyaSmartNetWork (network settings of the SDK; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.network;

public final class TuyaSmartNetWork {
    private TuyaSmartNetWork() {
    }

    /** Whether LAN logs are reported; the SDK's cloud config turns it on, and nothing does here. */
    private static volatile boolean hardwareLogSwitch;

    public static boolean getHardwareLogSwitch() {
        return hardwareLogSwitch;
    }

    /** The application context TuyaHomeSdk.init was given (null before init). */
    public static android.content.Context getAppContext() {
        android.content.Context context = com.tuya.smart.home.sdk.StandInCloud.get().getContext();
        return context == null ? null : context.getApplicationContext();
    }
}
