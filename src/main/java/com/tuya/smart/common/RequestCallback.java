// Missing from the first commit; written from its caller HardwareManager: gets the request a
// builder made, or the error that kept it from being made.
package com.tuya.smart.common;

/**
 * Reports the built request of type T through onRequest, or an error code and message through
 * onError.
 */
public interface RequestCallback<T> {

    void onRequest(T request);

    void onError(String errorCode, String error);
}
