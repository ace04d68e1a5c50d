// Missing from the first commit; written from its caller HardwareManager: hears that a LAN device's
// status is to be refreshed.
package com.tuya.smart.common;

/**
 * Receives the id of a device whose status should be refreshed.
 */
public interface StatusListener {

    void onStatus(String devId);
}
