/*
 * Fluent builder for a Frame: the setters store the code, tag, encryption flag, payload, sequence
 * and version and return this, and build passes the builder to the Frame constructor. The payload
 * is copied both when set and when read, and null is kept as null.
 */
package com.tuya.smart.common;

public class FrameBuilder {
    private byte[] payload;
    private boolean encrypted;
    private int version;
    private int sequence;
    private int code;
    private String tag;

    public FrameBuilder setCode(int code) {
        this.code = code;
        return this;
    }

    public FrameBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public FrameBuilder setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    /**
     * A null payload is stored as null instead of failing, and a non-null one is copied so later
     * edits by the caller do not reach the frame.
     */
    public FrameBuilder setPayload(byte[] payload) {
        if(payload != null) {
            this.payload = payload.clone();
        }
        else {
            this.payload = null;
        }

        return this;
    }

    public String getTag() {
        return this.tag;
    }

    public FrameBuilder setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * Returns a fresh copy on each call, so callers cannot change the stored payload.
     */
    public byte[] getPayload() {
        return this.payload != null ? this.payload.clone() : null;
    }

    public int getCode() {
        return this.code;
    }

    public FrameBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    /**
     * Each call creates a new Frame from the current values.
     */
    public Frame build() {
        return new Frame(this);
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getVersion() {
        return this.version;
    }
}
