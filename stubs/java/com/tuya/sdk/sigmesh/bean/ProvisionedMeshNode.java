// Stand-in for the Tuya SIG-mesh SDK's ProvisionedMeshNode (a node that has joined a mesh: its MAC,
// unicast address and device key; not served by any registry); only the members the in-repo
// com.tuya files call.
package com.tuya.sdk.sigmesh.bean;

public class ProvisionedMeshNode {
    private final String nodeMac;
    private final int unicastAddress;
    private final byte[] deviceKey;

    public ProvisionedMeshNode(String nodeMac, int unicastAddress, byte[] deviceKey) {
        this.nodeMac = nodeMac;
        this.unicastAddress = unicastAddress;
        this.deviceKey = deviceKey;
    }

    public String getNodeMac() {
        return nodeMac;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }
}
