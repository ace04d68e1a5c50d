// Stand-in for the Tuya SDK's IBlueMeshManager (the Tuya-mesh manager: whether a mesh node is
// reachable locally or online in the cloud; not served by any registry); only the members the
// in-repo com.tuya files call.
package com.tuya.smart.sdk.api.bluemesh;

public interface IBlueMeshManager {
    boolean getMeshDeviceLocalStatus(String meshId, String nodeId);

    boolean getMeshDeviceCloudStatus(String meshId, String devId);
}
