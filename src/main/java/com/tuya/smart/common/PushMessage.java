/*
 * Holds one push message as a plain mutable value: an integer type, text content, an encryption
 * flag and an optional raw byte payload, kept in public fields that the accessors read and write
 * directly.
 */
package com.tuya.smart.common;

public class PushMessage {

    public String content;
    public boolean encrypted;
    public int type;
    public byte[] payload;

    public PushMessage(int type, String content, boolean isEncrypted) {
        // Leaves payload null, so callers of getPayload must handle a message without a body.
        this(type, content, isEncrypted, null);
    }

    public PushMessage(int type, String content, boolean isEncrypted, byte[] payload) {
        this.type = type;
        this.content = content;
        this.payload = payload;
        this.encrypted = isEncrypted;
    }

    public String getContent() {
        return content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getType() {
        return type;
    }
}
