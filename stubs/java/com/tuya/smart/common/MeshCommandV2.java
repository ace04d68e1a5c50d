// Stand-in for the vendor SIG-mesh stack's group-membership add message (not served by any
// registry), written from TuyaSigMeshLocalGroup, which uses it to put a node's model into a group:
// MeshCommandV1's layout with the mesh profile's Config Model Subscription Add opcode (0x801B).
package com.tuya.smart.common;

public class MeshCommandV2 extends MeshCommandV1 {
    public MeshCommandV2(byte[] element, byte[] group, int modelId) {
        super(SUBSCRIPTION_ADD, element, group, modelId);
    }
}
