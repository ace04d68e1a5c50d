// Stand-in for the Tuya SDK's TuyaGwSubDevActivatorBuilder (parameters of pairing devices through
// one gateway; not served by any registry). It is the multi-gateway builder narrowed to the one
// gateway devId, which is what SubDevActivator (a GatewayRouterMultiAutoConnect) reads.
package com.tuya.smart.home.sdk.builder;

import java.util.Collections;

public class TuyaGwSubDevActivatorBuilder extends TuyaAutoConfigActivatorBuilder {

    /** The gateway the devices pair through. */
    public TuyaGwSubDevActivatorBuilder setDevId(String devId) {
        setDevIds(Collections.singletonList(devId));
        return this;
    }
}
