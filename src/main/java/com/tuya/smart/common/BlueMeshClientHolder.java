// Missing from the first commit; written from its caller (BlueMeshServiceFactory): the shared Tuya-mesh client, one per
// process. Its interface has no member the in-repo files call.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshClient;

public final class BlueMeshClientHolder implements ITuyaBlueMeshClient {
    private static final BlueMeshClientHolder INSTANCE = new BlueMeshClientHolder();

    private BlueMeshClientHolder() {
    }

    public static BlueMeshClientHolder getInstance() {
        return INSTANCE;
    }
}
