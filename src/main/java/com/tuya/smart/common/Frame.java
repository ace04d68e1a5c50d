// Missing from the first commit; written from its only caller (FrameBuilder): the frame the
// builder's values describe, fixed at build time.
package com.tuya.smart.common;

/**
 * All fields are final and package-private, read once from the builder's getters in the
 * constructor, so later setter calls on the builder do not reach a built frame.
 */
public class Frame {
    final byte[] payload;
    final boolean encrypted;
    final int version, sequence, code;
    final String tag;

    public Frame(FrameBuilder builder) {
        payload = builder.getPayload();
        encrypted = builder.isEncrypted();
        version = builder.getVersion();
        sequence = builder.getSequence();
        code = builder.getCode();
        tag = builder.getTag();
    }
}
