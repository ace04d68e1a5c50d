// Missing from the first commit; written from its callers (the BLE controllers, XRequest): the
// outcome of one queued BLE request.
package com.tuya.smart.common;

public interface CommandCallback {
    void onSuccess();

    void onError(Exception e);
}
