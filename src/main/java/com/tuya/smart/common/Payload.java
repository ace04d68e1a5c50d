// Missing from the first commit; written from its only caller (PayloadBuilder): the payload the
// builder's values describe, fixed at build time.
package com.tuya.smart.common;

/**
 * Fixed payload taken from a PayloadBuilder: the constructor reads each builder getter once into a
 * final field, so the payload keeps the values the builder gave at that moment.
 */
public class Payload {
    /**
     * Declares no methods; only the callback field uses it.
     */
    public interface PayloadCallback {
    }

    final String owner, label, tag;
    final PayloadCallback callback;
    final boolean encrypted;
    final byte[] data;
    final int sequence, version;
    final byte type;

    public Payload(PayloadBuilder builder) {
        owner = builder.getOwner();
        label = builder.getLabel();
        tag = builder.getTag();
        callback = builder.getCallback();
        encrypted = builder.isEncrypted();
        data = builder.getData();
        sequence = builder.getSequence();
        version = builder.getVersion();
        type = builder.getType();
    }
}
