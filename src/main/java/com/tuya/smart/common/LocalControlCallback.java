// Missing from the first commit; written from its caller HardwareManager: the result of sending a
// frame to a LAN device.
package com.tuya.smart.common;

public interface LocalControlCallback {

    void onSuccess();

    /**
     * The error code arrives as a string, beside a readable message.
     */
    void onError(String errorCode, String error);
}
