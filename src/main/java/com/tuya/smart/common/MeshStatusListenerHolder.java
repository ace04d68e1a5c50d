// Missing from the first commit; written from its caller (BlueMeshServiceFactory): the shared listener of the meshes' link state, one per
// process. Its interface has no member the in-repo files call.
package com.tuya.smart.common;

import com.tuya.smart.sdk.api.bluemesh.IMeshStatusListener;

public final class MeshStatusListenerHolder implements IMeshStatusListener {
    /**
     * Created when the class is first loaded. Being static final, it gives one instance per class
     * loader without any locking.
     */
    private static final MeshStatusListenerHolder INSTANCE = new MeshStatusListenerHolder();

    /**
     * Private, so getInstance is the only way to get the listener.
     */
    private MeshStatusListenerHolder() {
    }

    public static MeshStatusListenerHolder getInstance() {
        return INSTANCE;
    }
}
