// Missing from the first commit (what NormalRequestBuilder.build gives HardwareManager): a request
// body for a LAN device, handed to the callback as an HRequest, or an error when there is none
// (the encryption with the local key failed).
package com.tuya.smart.common;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;

public class NormalRequest {
    private final String devId;
    private final int type;
    private final byte[] data;

    /**
     * Package-private, so outside this package requests are made only through
     * NormalRequestBuilder.
     */
    NormalRequest(String devId, int type, byte[] data) {
        this.devId = devId;
        this.type = type;
        this.data = data;
    }

    public void execute(RequestCallback<HRequest> callback) {
        // Null data marks a body that could not be produced. The callback gets ENCRYPT_ERROR with
        // the device and type, and onRequest is never called.
        if (data == null) {
            callback.onError("ENCRYPT_ERROR", "no request data for " + devId + ", type " + type);
            return;
        }
        // Runs the callback at once on the caller's thread, wrapping the stored bytes as they are.
        callback.onRequest(new HRequest(data));
    }
}
