// Stand-in for the Tuya SDK's StandardProductControlException (a standard instruction that cannot be
// sent to the device; not served by any registry): unchecked, its message is the ErrorCode.
package com.tuya.sdk.device.standard.exception;

public class StandardProductControlException extends RuntimeException {
    public StandardProductControlException(String errorCode) {
        super(errorCode);
    }
}
