// Missing from the first commit; written from its only caller (ErrorResult): something that holds one value.
package com.tuya.smart.common;

/**
 * Holds a single untyped value that getValue reads and setValue replaces.
 */
public interface ValueHolder {
    Object getValue();

    void setValue(Object value);
}
