// Missing from the first commit; written from its caller HardwareManager.sendNormalControl: a
// control request to a LAN device (its data points, the device, the frame type, its protocol
// version and local key).
package com.tuya.smart.common;

import java.util.Map;

/**
 * A value holder without the sequence, timeout, retry and extra fields that LocalControlRequest
 * adds. Fields never set read null or 0.
 */
public class NormalControlRequest {
    private Map<String, Object> params;
    private String devId;
    private int type;
    /**
     * The protocol version decides whether the body is sent plain or encrypted with localKey.
     */
    private String version;
    private String localKey;

    /**
     * Each setter returns this, so a request can be built in one chained expression.
     */
    public NormalControlRequest setParams(Map<String, Object> params) { this.params = params; return this; }
    public NormalControlRequest setDevId(String devId) { this.devId = devId; return this; }
    public NormalControlRequest setType(int type) { this.type = type; return this; }
    public NormalControlRequest setVersion(String version) { this.version = version; return this; }
    public NormalControlRequest setLocalKey(String localKey) { this.localKey = localKey; return this; }

    public Map<String, Object> getParams() { return params; }
    public String getDevId() { return devId; }
    public int getType() { return type; }
    public String getVersion() { return version; }
    public String getLocalKey() { return localKey; }
}
