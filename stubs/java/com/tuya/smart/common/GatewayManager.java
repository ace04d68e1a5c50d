// Stand-in for the LAN link to the vendor's gateways (connection, frames), which the repo does not hold; keeps the gateways it is told of, links to none: every send fails as not connected and nothing arrives.
package com.tuya.smart.common;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GatewayManager {
    private static final GatewayManager INSTANCE = new GatewayManager();

    private final Map<String, HgwBean> gateways = Collections.synchronizedMap(new HashMap<String, HgwBean>());

    private GatewayManager() {
    }

    public static GatewayManager getInstance() {
        return INSTANCE;
    }

    public void update(String devId, HgwBean hgwBean) {
        gateways.put(devId, hgwBean);
    }

    public HgwBean getDevice(String devId) {
        return gateways.get(devId);
    }

    public void disconnect(String devId) {
        gateways.remove(devId);
    }

    public void stop() {
        gateways.clear();
    }

    public void sendRaw(String devId, int commandCode, byte[] data, LocalControlCallback callback) {
        callback.onError("error", "device not connected: " + devId);
    }
}
