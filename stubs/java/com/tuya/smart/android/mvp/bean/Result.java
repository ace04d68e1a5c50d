// Stand-in for the Tuya SDK's mvp Result (not served): a value a handler message carries; only the
// members its callers (DpsCache, the BLE controllers) use.
package com.tuya.smart.android.mvp.bean;

public class Result {
    private final Object obj;

    public Result(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }
}
