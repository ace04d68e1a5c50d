// Missing from the first commit; written from its callers (TuyaBleMonitor, TuyaPushManager): a
// listener for the MQTT messages of one type that the device list manager parsed.
package com.tuya.smart.common;

/**
 * Typed by the message class T, so onResult receives the already parsed object.
 */
public interface DeviceMqttListener<T> {
    void onResult(T data);
}
