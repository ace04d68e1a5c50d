// Stand-in for the Tuya SDK's MqttTraceHandler (trace hook of the MQTT client; not served by any
// registry); the in-repo files only store and return it, so it has no members.
package com.tuya.smart.mqtt;

public interface MqttTraceHandler {
}
