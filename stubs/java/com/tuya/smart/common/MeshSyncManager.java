// Stand-in for the vendor mesh stack's MeshSyncManager (not served by any registry), written from
// TuyaSigMeshLocalGroup: keeps the local stack's bean of a mesh on the application key in use.
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;

public final class MeshSyncManager {
    private static final MeshSyncManager INSTANCE = new MeshSyncManager();

    public static MeshSyncManager getInstance() {
        return INSTANCE;
    }

    public void sync(byte[] appKey, String meshId) {
        TuyaSigMeshBean bean = MeshBeanManager.getInstance().getMeshBean(meshId);
        if (bean == null || appKey == null) {
            return;
        }
        String key = ByteUtils.toHexString(appKey);
        if (!key.equalsIgnoreCase(bean.getAppkey())) {
            MeshBeanManager.getInstance().putMeshBean(meshId, new TuyaSigMeshBean(bean.getProvisionedMeshNode(), key));
        }
    }
}
