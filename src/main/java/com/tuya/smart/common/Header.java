// Missing from the first commit; written from its only caller (HeaderBuilder): the header the
// builder's values describe, fixed at build time.
package com.tuya.smart.common;

public class Header {
    /**
     * Declares no methods, so any object can be handed over as a handler by implementing it.
     */
    public interface HeaderHandler {
    }

    final HeaderHandler handler;
    final int length, code;
    final byte[] data;
    final String name;

    /**
     * Reads each builder value exactly once. Setters called on the builder afterwards do not
     * change these final fields.
     */
    public Header(HeaderBuilder builder) {
        handler = builder.getHandler();
        length = builder.getLength();
        code = builder.getCode();
        data = builder.getData();
        name = builder.getName();
    }
}
