// Missing from the first commit; written from its only caller (MessageBuilder): the message the
// builder's values describe, fixed at build time.
package com.tuya.smart.common;

public class Message2 {
    final int sequence, version;
    final ActionCallbacks.Callback callback;
    final String tag;
    final boolean encrypted;
    /**
     * The payload and extra arrays are taken as the builder's getters return them; this
     * constructor makes no copy.
     */
    final byte[] payload, extra;
    final byte type;

    /**
     * Copies every builder value once. All fields are final, so code in this package can read them
     * directly and the references never change after construction.
     */
    public Message2(MessageBuilder builder) {
        sequence = builder.getSequence();
        version = builder.getVersion();
        callback = builder.getCallback();
        tag = builder.getTag();
        encrypted = builder.isEncrypted();
        payload = builder.getPayload();
        extra = builder.getExtra();
        type = builder.getType();
    }
}
