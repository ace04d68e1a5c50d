// Missing from the first commit; written from its caller HardwareManager: gets the data points LAN
// devices report, and gives the devices' local keys and protocol versions and checks packets.
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;

/**
 * Data points arrive by source: onDp with a long t, onCidDp adding a cid and ctype, onSubDp a
 * sub-device id, and onTypedDp keyed by dp id and type with a JSONObject.
 */
public interface DpResponseListener {

    String getLocalKey(String devId);

    String getDevVersion(String devId);

    /**
     * Two overloads: this one also takes crcSeq beside the sequence; both answer whether the
     * packet under key passes.
     */
    boolean checkPacket(String key, int sequence, int crcSeq);

    boolean checkPacket(String key, int sequence);

    void onDp(String devId, String dps, long t);

    void onCidDp(String devId, String cid, int ctype, String dps, long t);

    void onSubDp(String devId, String subDevId, String dps);

    void onTypedDp(String dpId, int dpType, JSONObject dps);

    void onError(String devId, String code, String error);
}
