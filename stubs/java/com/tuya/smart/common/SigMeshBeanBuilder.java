// Stand-in for the vendor SIG-mesh stack's SigMeshBeanBuilder (not served by any registry), written
// from SigMeshBatchActivator: the local mesh bean for a mesh reached through one found node.
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

public final class SigMeshBeanBuilder {
    private SigMeshBeanBuilder() {
    }

    /** deviceKey may be null (a node that has not been given one). */
    public static TuyaSigMeshBean build(SigMeshBean mesh, SearchDeviceBean node, byte[] deviceKey) {
        return new TuyaSigMeshBean(new ProvisionedMeshNode(node.getMacAdress(), node.getMeshAddress(), deviceKey),
                mesh.getAppkey());
    }
}
