/*
 * One call to release ends the watch; nothing here starts it.
 */
package com.tuya.smart.common;

/**
 * Watches one device's state for its listener until released.
 */
public interface DeviceMonitor {
    void release();
}
