// Stand-in for the Tuya SDK's SafeHandler (not served by any registry): a Handler on the given
// Looper that hands messages to the given callback.
package com.tuya.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;

public class SafeHandler extends Handler {
    public SafeHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
