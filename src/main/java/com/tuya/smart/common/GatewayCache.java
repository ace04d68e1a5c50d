// Missing from the first commit; written from its caller (TuyaDeviceOperator): the LAN gateway
// module's cache of the gateways found on the network, by device id (null when not found).
package com.tuya.smart.common;

import com.tuya.smart.android.hardware.bean.HgwBean;

/**
 * Reached through GatewayService.getGatewayCache; lookups take the device id and return the found
 * gateway's HgwBean.
 */
public interface GatewayCache {
    HgwBean getHgwBean(String devId);
}
