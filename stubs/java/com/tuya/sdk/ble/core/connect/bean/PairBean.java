// Stand-in for the Tuya BLE SDK's PairBean (not served): what a BLE controller knows about the device
// it pairs with or connects to; plain fields as its callers (the BLE controllers) use them.
package com.tuya.sdk.ble.core.connect.bean;

import java.util.Map;

public class PairBean {
    public boolean directly;
    public boolean isForce;
    public String address;
    public int deviceType;
    public String loginKey;
    public String devId;
    public String oldDevId;
    public String uuid;
    public String productId;
    public String devName;
    public boolean isPaired;
    /** Device info from the device: random, auth key, versions. */
    public byte[] srand;
    public String authKey;
    public boolean newAuthKey;
    public String serverAuthKey;
    public String dv;
    public String pv;
    public String mv;
    public Map<String, Object> params;

    /** A device not yet paired when the connection started (no devId was given). */
    public boolean isNoConfig() {
        return !isPaired;
    }
}
