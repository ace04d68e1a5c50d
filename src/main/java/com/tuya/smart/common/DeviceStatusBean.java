// Missing from the first commit; written from its caller (TuyaPushManager, which listens for it on
// MQTT and passes it on to no one): the device status message MQTT brings.
package com.tuya.smart.common;

/**
 * Has no fields, so a received status holds nothing readable here.
 */
public class DeviceStatusBean {
}
