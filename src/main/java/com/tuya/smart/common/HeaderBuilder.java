/*
 * Fluent builder for a Header: each setter stores one value and returns this, and build passes the
 * builder to the Header constructor. The data array is copied in both directions with null kept as
 * null.
 */
package com.tuya.smart.common;

public class HeaderBuilder {

    private Header.HeaderHandler handler;
    /**
     * Stored as given; nothing here derives it from or checks it against the length of data.
     */
    private int length;
    private byte[] data;
    private int code;
    private String name;

    public HeaderBuilder setLength(int length) {
        this.length = length;
        return this;
    }

    public HeaderBuilder setHandler(Header.HeaderHandler handler) {
        this.handler = handler;
        return this;
    }

    public HeaderBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Null is kept as null; a non-null array is copied so the caller's later edits do not change
     * the header.
     */
    public HeaderBuilder setData(byte[] data) {
        if(data != null) {
            this.data = data.clone();
        }
        else {
            this.data = null;
        }

        return this;
    }

    public String getName() {
        return this.name;
    }

    public HeaderBuilder setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * Returns a copy each time, or null when no data was set.
     */
    public byte[] getData() {
        return this.data != null ? this.data.clone() : null;
    }

    public Header build() {
        return new Header(this);
    }

    public int getLength() {
        return this.length;
    }

    public int getCode() {
        return this.code;
    }

    public Header.HeaderHandler getHandler() {
        return this.handler;
    }
}
