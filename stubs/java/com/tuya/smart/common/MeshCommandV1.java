// Stand-in for the vendor SIG-mesh stack's group-membership delete message (not served by any
// registry), written from TuyaSigMeshLocalGroup, which uses it to take a node's model out of a
// group. Layout as the mesh profile's Config Model Subscription Delete: opcode 0x801C, element
// address and group address (little-endian), then the model id (2 bytes, or company id and model
// id for a vendor model).
package com.tuya.smart.common;

public class MeshCommandV1 extends AbstractCipherSession {
    static final int SUBSCRIPTION_DELETE = 0x801C;
    static final int SUBSCRIPTION_ADD = 0x801B;
    private final byte[] message;

    public MeshCommandV1(byte[] element, byte[] group, int modelId) {
        this(SUBSCRIPTION_DELETE, element, group, modelId);
    }

    MeshCommandV1(int opCode, byte[] element, byte[] group, int modelId) {
        byte[] model = modelId > 0xFFFF
                ? new byte[]{(byte) (modelId >> 16), (byte) (modelId >> 24), (byte) modelId, (byte) (modelId >> 8)}
                : new byte[]{(byte) modelId, (byte) (modelId >> 8)};
        message = ByteUtils.concat(new byte[]{(byte) (opCode >> 8), (byte) opCode},
                ByteUtils.reverse(element), ByteUtils.reverse(group), model);
    }

    @Override
    public byte[] getExtra() {
        return message;
    }

    @Override
    public int getKeyLength() {
        return 16;
    }

    @Override
    public int getIvLength() {
        return 12;
    }
}
