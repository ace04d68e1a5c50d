// Missing from the first commit; written from its only caller (MqttClientConfigBuilder, which
// only stores it): the listener for the MQTT client's session. No file here calls it.
package com.tuya.smart.common;

/**
 * Empty marker interface for a session listener; it declares no callbacks.
 */
public interface SessionListener {
}
