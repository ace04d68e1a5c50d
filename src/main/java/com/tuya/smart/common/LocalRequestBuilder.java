// Missing from the first commit; written from its caller HardwareManager.sendLocalControl: builds
// the body of a control request the way sendNormalControl does (the params as JSON, null values
// kept, encrypted with the local key for protocol 3.3 up to 3.4, plain otherwise). The sequence,
// timeout, retries and extra values are kept with the builder: the body carries only the params,
// and HardwareManager sends it with sendLocalRaw, which takes none of them.
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaNetworkApi;

import java.util.Map;

/**
 * Has the same fields as LocalControlRequest. build can be called more than once, and each call
 * serializes params again and builds a new request.
 */
public class LocalRequestBuilder {
    private Map<String, Object> params;
    private String devId;
    private int type;
    private int seq;
    private String version;
    private String localKey;
    private long timeout;
    private int retry;
    private Map<String, Object> extra;

    public LocalRequestBuilder setParams(Map<String, Object> params) { this.params = params; return this; }
    public LocalRequestBuilder setDevId(String devId) { this.devId = devId; return this; }
    public LocalRequestBuilder setType(int type) { this.type = type; return this; }
    public LocalRequestBuilder setSeq(int seq) { this.seq = seq; return this; }
    public LocalRequestBuilder setVersion(String version) { this.version = version; return this; }
    public LocalRequestBuilder setLocalKey(String localKey) { this.localKey = localKey; return this; }
    public LocalRequestBuilder setTimeout(long timeout) { this.timeout = timeout; return this; }
    public LocalRequestBuilder setRetry(int retry) { this.retry = retry; return this; }
    public LocalRequestBuilder setExtra(Map<String, Object> extra) { this.extra = extra; return this; }

    public NormalRequest build() {
        // WriteMapNullValue keeps entries whose value is null. For example, a map with "1" set to
        // null is sent as {"1":null} instead of {}.
        String content = JSON.toJSONString(params, SerializerFeature.WriteMapNullValue);
        byte[] data;
        // The plain branch runs when version passes checkHgwVersion against 3.4 or fails it
        // against 3.3. Only a version that passes the 3.3 check and fails the 3.4 check gets
        // encrypted.
        if (TuyaUtil.checkHgwVersion(version, 3.4f) || !TuyaUtil.checkHgwVersion(version, 3.3f)) {
            data = content.getBytes();
        } else {
            // If encryption returns null, that null becomes the request data.
            // NormalRequest.execute then reports ENCRYPT_ERROR instead of producing a request.
            data = TuyaNetworkApi.encryptAesData(content, localKey);
        }
        // Of all the fields, only the body, devId and type reach the NormalRequest, which keeps
        // the data array as it is.
        return new NormalRequestBuilder().setData(data).setDevId(devId).setType(type).build();
    }
}
