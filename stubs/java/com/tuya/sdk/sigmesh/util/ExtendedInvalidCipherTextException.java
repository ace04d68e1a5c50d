// Stand-in for the Tuya SIG-mesh SDK's ExtendedInvalidCipherTextException (a mesh PDU that did not
// decrypt, with the layer that failed as its tag; not served by any registry).
package com.tuya.sdk.sigmesh.util;

public class ExtendedInvalidCipherTextException extends Exception {
    private final String tag;

    public ExtendedInvalidCipherTextException(String message, Throwable cause, String tag) {
        super(message, cause);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
