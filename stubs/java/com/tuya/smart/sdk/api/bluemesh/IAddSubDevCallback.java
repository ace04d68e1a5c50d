// Stand-in for the Tuya SDK's IAddSubDevCallback (not served by any registry): hears whether a mesh
// node was registered with the cloud as a sub-device.
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface IAddSubDevCallback {
    void onSuccess(DeviceBean deviceBean);

    void onError(String code, String error);
}
