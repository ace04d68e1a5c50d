// Missing from the first commit; written from its caller (TuyaPushManager): the push module that
// ServiceLocator hands out when one is registered.
package com.tuya.smart.common;

/**
 * Entry point of the push module, which hands out its PushClient.
 */
public interface TuyaPushRegistry {
    PushClient getPushClient();
}
