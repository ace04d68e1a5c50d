// Missing from the first commit; written from its only caller (GwActivatorFactory.newSubDevActivator):
// pairing devices through one gateway is GatewayRouterMultiAutoConnect over that one gateway (it
// tells the gateway to configure with the token, waits for the devices the cloud reports online
// with it, and tells the gateway to stop).
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;

/**
 * Gateway sub-device pairing that adds nothing of its own: it passes the
 * TuyaGwSubDevActivatorBuilder to GatewayRouterMultiAutoConnect and inherits all of its behavior.
 */
public class SubDevActivator extends GatewayRouterMultiAutoConnect {

    public SubDevActivator(TuyaGwSubDevActivatorBuilder builder) {
        super(builder);
    }
}
