// Missing from the first commit; written from its caller HardwareManager: reads the data points of
// a device's STATUS frame the way HardwareManager reads a DP_QUERY answer (decrypted with the local
// key for protocol 3.3 up to 3.4, plain JSON otherwise) and hands them on. The payload carries no
// sequence the repo shows, so the packet callback is kept but has nothing to check; typed data
// points are not in the payload either.
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.hardwareprotocol.bean.HDpResponse;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaNetworkApi;

/**
 * The constructor is package-private, so code outside this package goes through
 * DpQueryRequestBuilder; all fields are fixed at construction.
 */
public class DpQueryRequest {
    private final byte[] dataBinary;
    private final String devId;
    private final String version;
    private final String localKey;
    private final PacketCallback packetCallback;

    DpQueryRequest(byte[] dataBinary, String devId, String version, String localKey, PacketCallback packetCallback) {
        this.dataBinary = dataBinary;
        this.devId = devId;
        this.version = version;
        this.localKey = localKey;
        this.packetCallback = packetCallback;
    }

    public void execute(HDpResponseCallback callback) {
        byte[] data = dataBinary;
        // Decrypts with the local key only when checkHgwVersion accepts 3.3 but not 3.4 for this
        // version; any other version's payload is parsed as it came.
        if (!TuyaUtil.checkHgwVersion(version, 3.4f) && TuyaUtil.checkHgwVersion(version, 3.3f)) {
            data = TuyaNetworkApi.parseAesData(dataBinary, localKey);
        }
        HDpResponse response = null;
        // A malformed payload throws from the parser; it is printed and treated like no data, so
        // the callback still gets exactly one answer.
        try {
            response = data == null ? null : JSON.parseObject(data, HDpResponse.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Null here covers a null decrypted payload, a parse error and a payload that parses to
        // null; all report code 11005 with the device id in the message.
        if (response == null) {
            callback.onError("11005", "no data points in the status of " + devId);
            return;
        }
        callback.onDpResponse(response);
    }
}
