// Missing from the first commit; written from its only caller (MqttClientConfigBuilder.build): the
// MQTT client a builder makes. No file here calls a client operation, so it declares none.
package com.tuya.smart.common;

/**
 * Declares no operations, so callers can only hold a client reference and pass it along.
 */
public interface MqttClient {
}
