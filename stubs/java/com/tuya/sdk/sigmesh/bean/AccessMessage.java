// Stand-in for the Tuya SIG-mesh SDK's AccessMessage (a decrypted mesh access message: the
// application key id/flag, source and destination addresses and its parameters; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.sdk.sigmesh.bean;

public class AccessMessage extends Message {
    private int aid;
    private int akf;
    private byte[] src;
    private byte[] dst;
    private byte[] parameters;

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public int getAkf() {
        return akf;
    }

    public void setAkf(int akf) {
        this.akf = akf;
    }

    public byte[] getSrc() {
        return src;
    }

    public void setSrc(byte[] src) {
        this.src = src;
    }

    public byte[] getDst() {
        return dst;
    }

    public void setDst(byte[] dst) {
        this.dst = dst;
    }

    public byte[] getParameters() {
        return parameters;
    }

    public void setParameters(byte[] parameters) {
        this.parameters = parameters;
    }
}
