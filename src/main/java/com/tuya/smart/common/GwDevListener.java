// Missing from the first commit; written from its implementer (GatewayRouterMultiAutoConnect) and
// caller (BroadcastSearchTask): what a search for gateways configured with a token reports.
package com.tuya.smart.common;

import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.interior.device.bean.GwDevResp;

import java.util.List;

public interface GwDevListener {

    /**
     * Called once for each gateway that the search finds. onDevListOnline is the call that
     * delivers several gateways together.
     */
    void onDevOnline(GwDevResp devResp);

    void onDevListOnline(List<GwDevResp> list);

    /**
     * Delivers the errors the search collected, as configuration error beans, in place of any
     * devices.
     */
    void onFindErrorList(List<ConfigErrorRespBean> configErrorRespBeans);
}
