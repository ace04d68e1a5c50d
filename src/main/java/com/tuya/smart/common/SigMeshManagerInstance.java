// Missing from the first commit; written from its caller (BlueMeshServiceFactory): the shared
// SIG-mesh manager, which knows the SIG meshes whose keys were given to the mesh client
// (MeshOperator.send).
package com.tuya.smart.common;

import com.tuya.smart.sdk.api.bluemesh.ISigMeshManager;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The single shared ISigMeshManager, which maps mesh ids to SigMeshBean objects in a
 * ConcurrentHashMap; package code stores meshes through putSigMeshBean and callers look them up by
 * id from any thread.
 */
public final class SigMeshManagerInstance implements ISigMeshManager {
    private static final SigMeshManagerInstance INSTANCE = new SigMeshManagerInstance();
    private final Map<String, SigMeshBean> meshes = new ConcurrentHashMap<>();

    /**
     * The private constructor makes INSTANCE the only manager.
     */
    private SigMeshManagerInstance() {
    }

    public static SigMeshManagerInstance getInstance() {
        return INSTANCE;
    }

    /** Null for a mesh id that is not a known SIG mesh. */
    public SigMeshBean getSigMeshBean(String meshId) {
        return meshId == null ? null : meshes.get(meshId);
    }

    void putSigMeshBean(SigMeshBean bean) {
        // Keyed by the bean's own mesh id, so a bean whose id is already present replaces the
        // earlier one; a null bean or id throws.
        meshes.put(bean.getMeshId(), bean);
    }
}
