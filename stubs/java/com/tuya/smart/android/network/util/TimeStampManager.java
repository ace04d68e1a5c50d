// Stand-in for the Tuya SDK's TimeStampManager (keeps the network layer's clock in step with the
// server's; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.network.util;

public final class TimeStampManager {
    private static final TimeStampManager INSTANCE = new TimeStampManager();

    private volatile long offsetMillis;

    private TimeStampManager() {
    }

    public static TimeStampManager instance() {
        return INSTANCE;
    }

    /** Server time in seconds; later timestamps are the local clock plus the difference. */
    public void updateTimeStamp(Long serverSeconds) {
        if (serverSeconds != null) {
            offsetMillis = serverSeconds * 1000 - System.currentTimeMillis();
        }
    }

    /** Starts over from the local clock (a new session). */
    public void onCreated() {
        offsetMillis = 0;
    }
}
