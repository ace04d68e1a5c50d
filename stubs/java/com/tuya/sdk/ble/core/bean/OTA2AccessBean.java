// Stand-in for the Tuya BLE SDK's OTA2AccessBean (what a device reports of a partly received OTA
// file: its MD5, the bytes already taken and their checksum; not served by any registry).
package com.tuya.sdk.ble.core.bean;

public class OTA2AccessBean {
    private byte[] md5;
    private int alreadyIndex;
    private int alreadyCrc;
    private int type;
    private int status;

    /** The reply type it came in and its status (0 success). */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getMd5() {
        return md5;
    }

    public void setMd5(byte[] md5) {
        this.md5 = md5;
    }

    public int getAlreadyIndex() {
        return alreadyIndex;
    }

    public void setAlreadyIndex(int alreadyIndex) {
        this.alreadyIndex = alreadyIndex;
    }

    public int getAlreadyCrc() {
        return alreadyCrc;
    }

    public void setAlreadyCrc(int alreadyCrc) {
        this.alreadyCrc = alreadyCrc;
    }
}
