// Missing from the first commit; written from its implementer (TuyaPushManager): the push service,
// which listens to the push messages MQTT brings.
package com.tuya.smart.common;

/**
 * Push service contract: a DeviceMqttListener over Object messages that adds no members of its
 * own.
 */
public interface PushServiceApi extends DeviceMqttListener<Object> {
}
