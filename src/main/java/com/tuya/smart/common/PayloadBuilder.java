/*
 * Fluent builder for a Payload: the setters store owner, callback, encryption flag, label, data,
 * sequence, extra bytes, tag, version and type and return this. build passes the builder to the
 * Payload constructor. The data array is copied when set and when read, with null kept as null.
 */
package com.tuya.smart.common;

public class PayloadBuilder
{

    private String owner;
    private Payload.PayloadCallback callback;
    private boolean encrypted;
    private String label;
    private byte[] data;
    private int sequence;
    private byte[] extra;
    private String tag;
    private int version;
    private byte type;


    public PayloadBuilder setType(byte type) {
        this.type = type;
        return this;
    }

    public PayloadBuilder setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public PayloadBuilder setCallback(Payload.PayloadCallback callback) {
        this.callback = callback;
        return this;
    }

    public PayloadBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public PayloadBuilder setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    /**
     * A null argument leaves data null; a non-null array is copied so later changes by the caller
     * are not seen.
     */
    public PayloadBuilder setData(byte[] data) {
        if(data != null) {
            this.data = data.clone();
        }
        else {
            this.data = null;
        }

        return this;
    }

    public String getTag() {
        return this.tag;
    }

    public PayloadBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public PayloadBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * The array is copied, so the payload does not share it with the caller.
     */
    public PayloadBuilder setExtra(byte[] extra) {
        this.extra = extra.clone();
        return this;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Returns a copy per call, or null when no data was set.
     */
    public byte[] getData() {
        return this.data != null ? this.data.clone() : null;
    }

    public Payload.PayloadCallback getCallback() {
        return this.callback;
    }

    public PayloadBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public byte getType() {
        return this.type;

    }

    public int getSequence() {
        return this.sequence;
    }

    public byte[] getExtra() {
        return this.extra.clone();
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Returned as stored, so an unset owner comes back as null.
     */
    public String getOwner() {
        return this.owner;
    }

    /**
     * Each call creates a new Payload from the current builder values.
     */
    public Payload build() {
        return new Payload(this);
    }

}
