// Stand-in for the vendor SIG-mesh stack's MeshClient (not served by any registry), written from
// SigMeshFacade: the client that keeps the link to a mesh.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public interface MeshClient extends com.tuya.smart.android.blemesh.api.ITuyaSigMeshClient {
    void connect();

    void send(SigMeshBean bean, long timeOut, SigMeshFacade.Callback callback);

    void send(SigMeshBean bean, SigMeshFacade.Callback callback);

    void disconnect();

    MeshClientStatusEnum getStatus();

    void close();
}
