// Missing from the first commit; written from its caller (BaseUserModel): the device service's
// starter of the server (cloud) and hardware (LAN) services once a user has logged in.
package com.tuya.smart.common;

/**
 * Starts the device's server service and hardware service through two separate calls.
 */
public interface ServiceManager {
    void startServerService();

    void startHardwareService();
}
