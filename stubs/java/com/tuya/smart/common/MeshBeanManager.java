// Stand-in for the vendor SIG-mesh stack's MeshBeanManager (not served by any registry), written
// from TuyaSigMeshLocalGroup and used by the MeshOperator stand-in: the meshes the local stack
// holds, by mesh id.
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MeshBeanManager {
    private static final MeshBeanManager INSTANCE = new MeshBeanManager();
    private final Map<String, TuyaSigMeshBean> meshes = new ConcurrentHashMap<>();

    public static MeshBeanManager getInstance() {
        return INSTANCE;
    }

    public TuyaSigMeshBean getMeshBean(String meshId) {
        return meshId == null ? null : meshes.get(meshId);
    }

    void putMeshBean(String meshId, TuyaSigMeshBean bean) {
        meshes.put(meshId, bean);
    }
}
