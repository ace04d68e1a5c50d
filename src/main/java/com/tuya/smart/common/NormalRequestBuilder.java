// Missing from the first commit; written from its caller HardwareManager.sendNormalControl, which
// hands it the finished body: the request for that body.
package com.tuya.smart.common;

/**
 * Fields start as null and 0. A build with no setData gives a request whose execute reports
 * ENCRYPT_ERROR.
 */
public class NormalRequestBuilder {
    private byte[] data;
    private String devId;
    private int type;

    public NormalRequestBuilder setData(byte[] data) {
        this.data = data;
        return this;
    }

    public NormalRequestBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public NormalRequestBuilder setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * Each call returns a new NormalRequest, and every such request shares the one data array that
     * was set.
     */
    public NormalRequest build() {
        return new NormalRequest(devId, type, data);
    }
}
