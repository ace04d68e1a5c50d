// Missing from the first commit; written from its caller (TuyaPushManager): the push module's
// client, which subscribes to the push messages of a key.
package com.tuya.smart.common;

import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Client of the push module: registerListener subscribes to one key's messages and reports the
 * outcome through the callback.
 */
public interface PushClient {
    void registerListener(String key, IResultCallback callback);
}
