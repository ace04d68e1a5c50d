// Stand-in for the Tuya SDK's MqttConfigBean (the MQTT client's settings; not served by any
// registry); the in-repo files only store and return it, so it has no members.
package com.tuya.sdk.mqttmanager.bean;

public class MqttConfigBean {
}
