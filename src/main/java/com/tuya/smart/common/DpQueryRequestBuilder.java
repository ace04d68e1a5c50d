// Missing from the first commit; written from its caller HardwareManager (a STATUS frame's payload
// to be read): the request that reads it.
package com.tuya.smart.common;

/**
 * Every setter returns this for chaining; a field never set stays null in the built request.
 */
public class DpQueryRequestBuilder {
    private byte[] dataBinary;
    private String devId;
    private String version;
    private String localKey;
    private PacketCallback packetCallback;

    public DpQueryRequestBuilder setDataBinary(byte[] dataBinary) { this.dataBinary = dataBinary; return this; }
    public DpQueryRequestBuilder setDevId(String devId) { this.devId = devId; return this; }
    public DpQueryRequestBuilder setVersion(String version) { this.version = version; return this; }
    public DpQueryRequestBuilder setLocalKey(String localKey) { this.localKey = localKey; return this; }
    public DpQueryRequestBuilder setPacketCallback(PacketCallback packetCallback) { this.packetCallback = packetCallback; return this; }

    /**
     * Each build makes a new request from the current values, so one builder can be changed and
     * built again while earlier requests keep the values they were given.
     */
    public DpQueryRequest build() {
        return new DpQueryRequest(dataBinary, devId, version, localKey, packetCallback);
    }
}
