/*
 * Fluent builder for a Message2: the setters store the type byte, sequence, callback, tag,
 * encryption flag, payload, extra bytes and version and return this. build passes the builder to
 * the Message2 constructor. Both byte arrays are copied when set and when read, and either may be
 * null.
 */
package com.tuya.smart.common;

public class MessageBuilder
{

    private int sequence;
    private ActionCallbacks.Callback callback;
    private String tag;
    private boolean encrypted;
    private byte[] payload;
    private byte[] extra;
    private int version;
    /**
     * A single byte; values are stored without range checks.
     */
    private byte type;

    public MessageBuilder setType(byte type) {
        this.type = type;
        return this;
    }

    public MessageBuilder setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public MessageBuilder setCallback(ActionCallbacks.Callback callback) {
        this.callback = callback;
        return this;
    }

    public MessageBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public MessageBuilder setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    /**
     * Null is stored as null; otherwise the array is copied so the message keeps its own bytes.
     */
    public MessageBuilder setPayload(byte[] payload) {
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

    /**
     * Same copy rule as the payload: null stays null, and a non-null array is copied.
     */
    public MessageBuilder setExtra(byte[] extra) {
        if(extra != null) {
            this.extra = extra.clone();
        }
        else {
            this.extra = null;
        }

        return this;
    }

    public MessageBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public byte[] getPayload() {
        return this.payload != null ? this.payload.clone() : null;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public ActionCallbacks.Callback getCallback() {
        return this.callback;
    }

    public byte getType() {
        return this.type;
    }

    public int getSequence() {
        return this.sequence;
    }

    /**
     * Returns a new copy on every call, or null when no extra bytes were set.
     */
    public byte[] getExtra() {
        return this.extra != null ? this.extra.clone() : null;
    }

    /**
     * Each call builds a new Message2 from the values currently held.
     */
    public Message2 build() {
        return new Message2(this);
    }

    public int getVersion() {
        return this.version;
    }
}
