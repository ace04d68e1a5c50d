// Stand-in for the Tuya SIG-mesh SDK's TuyaSigMeshBean (a mesh as the local stack holds it: the
// node it reaches the mesh through and the mesh's application key; not served by any registry);
// only the members the in-repo com.tuya files call.
package com.tuya.sdk.sigmesh.bean;

public class TuyaSigMeshBean {
    private final ProvisionedMeshNode provisionedMeshNode;
    private final String appkey;

    public TuyaSigMeshBean(ProvisionedMeshNode provisionedMeshNode, String appkey) {
        this.provisionedMeshNode = provisionedMeshNode;
        this.appkey = appkey;
    }

    public ProvisionedMeshNode getProvisionedMeshNode() {
        return provisionedMeshNode;
    }

    public String getAppkey() {
        return appkey;
    }
}
