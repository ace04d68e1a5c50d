// Missing from the first commit; written from its caller HardwareManager.sendLocalControl: a
// control request to a LAN device, with the sequence, timeout, retries and extra values that
// LocalRequestBuilder takes.
package com.tuya.smart.common;

import java.util.Map;

/**
 * Only holds values. Nothing is checked or sent here, and fields never set keep the Java defaults:
 * seq, timeout and retry read 0, the maps and strings read null.
 */
public class LocalControlRequest {
    /**
     * These are the data points that LocalRequestBuilder turns into JSON. The map is kept by
     * reference, so if the caller edits it later, those edits show through.
     */
    private Map<String, Object> params;
    private String devId;
    private int type;
    private int seq;
    private String version;
    /**
     * LocalRequestBuilder uses this key for AES encryption, but only for the protocol versions its
     * check selects.
     */
    private String localKey;
    private long timeout;
    private int retry;
    private Map<String, Object> extra;

    /**
     * Each setter returns this, so a whole request can be written as one chained expression and
     * passed straight to sendLocalControl.
     */
    public LocalControlRequest setParams(Map<String, Object> params) { this.params = params; return this; }
    public LocalControlRequest setDevId(String devId) { this.devId = devId; return this; }
    public LocalControlRequest setType(int type) { this.type = type; return this; }
    public LocalControlRequest setSeq(int seq) { this.seq = seq; return this; }
    public LocalControlRequest setVersion(String version) { this.version = version; return this; }
    public LocalControlRequest setLocalKey(String localKey) { this.localKey = localKey; return this; }
    public LocalControlRequest setTimeout(long timeout) { this.timeout = timeout; return this; }
    public LocalControlRequest setRetry(int retry) { this.retry = retry; return this; }
    public LocalControlRequest setExtra(Map<String, Object> extra) { this.extra = extra; return this; }

    /**
     * The getters hand back the stored references unchanged; the maps are not copied.
     */
    public Map<String, Object> getParams() { return params; }
    public String getDevId() { return devId; }
    public int getType() { return type; }
    public int getSeq() { return seq; }
    public String getVersion() { return version; }
    public String getLocalKey() { return localKey; }
    public long getTimeout() { return timeout; }
    public int getRetry() { return retry; }
    public Map<String, Object> getExtra() { return extra; }
}
