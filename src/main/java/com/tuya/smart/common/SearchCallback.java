// Missing from the first commit; written from its only caller (SearchConfig), which only holds
// it: the listener of a mesh search.
package com.tuya.smart.common;

/**
 * Empty marker interface that declares no callbacks.
 */
public interface SearchCallback {
}
