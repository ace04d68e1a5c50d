// Stand-in for the Tuya SDK's ITuyaBlueMesh (one mesh's sub-devices in the cloud; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaBlueMesh {
    void addSubDev(String mac, String nodeId, String productKey, String version, String uuid, String devMac,
                   String extJson, IAddSubDevCallback callback);

    DeviceBean getMeshSubDevBean(String devId);

    void onDestroy();
}
