// Stand-in for the Tuya SDK's HResponse (one frame received from a device on the LAN; not served
// by any registry); the fields HardwareManager reads, set by whoever receives the frame.
package com.tuya.sdk.hardware.bean;

public class HResponse {
    private String devId;
    private int type;
    private int code;
    private int seq;
    private String version;
    private byte[] dataBinary;

    public String getDevId() { return devId; }
    public void setDevId(String devId) { this.devId = devId; }
    /** The frame type (see FrameTypeEnum). */
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    /** 0 when the device accepted the request. */
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    /** The device's protocol version, e.g. "3.3". */
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public byte[] getDataBinary() { return dataBinary; }
    public void setDataBinary(byte[] dataBinary) { this.dataBinary = dataBinary; }
}
