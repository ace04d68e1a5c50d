// Stand-in for the Tuya mesh SDK's ITuyaBlueMeshActivatorListener (hears how adding mesh nodes
// goes; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaBlueMeshActivatorListener {
    void onSuccess(String mac, DeviceBean deviceBean);

    void onError(String mac, String errorCode, String errorMsg);

    void onFinish();
}
