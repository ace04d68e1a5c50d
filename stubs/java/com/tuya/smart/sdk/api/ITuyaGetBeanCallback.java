// Stand-in for the Tuya SDK's ITuyaGetBeanCallback (hands over one bean; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.sdk.api;

public interface ITuyaGetBeanCallback<T> {
    void onResult(T bean);
}
