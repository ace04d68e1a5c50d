// Missing from the first commit; written from its caller (WifiGroupRepository, whose comment says
// "update the cache and notify the device list"): tells listeners on the SDK event bus that the
// device list changed.
package com.tuya.smart.common;

import com.tuya.smart.android.base.event.BaseEventSender;

/**
 * Cannot be instantiated; refresh is its only entry point.
 */
public final class DeviceCacheRefresher {
    /** The event posted on the SDK event bus when the device list has changed. */
    public static final class DeviceListChanged {
    }

    private DeviceCacheRefresher() {
    }

    /**
     * Posts a fresh DeviceListChanged on each call. The event carries no data, so listeners must
     * read the device list again themselves.
     */
    public static void refresh() {
        BaseEventSender.send(new DeviceListChanged());
    }
}
