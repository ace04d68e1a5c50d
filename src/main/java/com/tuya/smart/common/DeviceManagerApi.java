// Missing from the first commit; written from its implementer HardwareManager, which
// registers with DeviceCacheManager2 to hear when the cache is cleared and when a device's status
// is to be dispatched.
package com.tuya.smart.common;

/**
 * DeviceCacheManager2.clear calls onClear on every registered instance after both of its maps are
 * emptied.
 */
public interface DeviceManagerApi {

    void onClear();

    void dispatchDevStatus(String devId);
}
