// Missing from the first commit; written from its caller (TuyaDeviceOperator): the LAN gateway module
// that ServiceLocator hands out when one is registered.
package com.tuya.smart.common;

/**
 * Its one getter gives the GatewayCache; callers must first check that the service is registered.
 */
public interface GatewayService {
    GatewayCache getGatewayCache();
}
