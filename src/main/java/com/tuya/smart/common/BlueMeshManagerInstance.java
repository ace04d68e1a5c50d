// Missing from the first commit; written from its callers (BlueMeshServiceFactory,
// TuyaDeviceOperator): the shared Tuya-mesh manager; onDestroy tears it down, so the next
// getInstance makes a fresh one. A node is reachable locally while the local stack holds its mesh
// and the mesh client is linked (every node is reached through the proxy node); its cloud state is
// the cloud's record of the device.
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshManager;
import com.tuya.smart.sdk.bean.DeviceBean;

public final class BlueMeshManagerInstance implements IBlueMeshManager {
    private static BlueMeshManagerInstance instance;

    private BlueMeshManagerInstance() {
    }

    public static synchronized BlueMeshManagerInstance getInstance() {
        if (instance == null) {
            instance = new BlueMeshManagerInstance();
        }
        return instance;
    }

    public void onDestroy() {
        synchronized (BlueMeshManagerInstance.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public boolean getMeshDeviceLocalStatus(String meshId, String nodeId) {
        return MeshBeanManager.getInstance().getMeshBean(meshId) != null
                && SigMeshFacade.getInstance().getStatus() == MeshClientStatusEnum.CONNECTED;
    }

    @Override
    public boolean getMeshDeviceCloudStatus(String meshId, String devId) {
        DeviceBean device = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        return device != null && device.isCloudOnline();
    }
}
