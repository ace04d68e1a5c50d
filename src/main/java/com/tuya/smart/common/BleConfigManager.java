// Missing from the first commit; written from its callers (BleCommandSender, CommandWriter,
// SigMeshBatchActivator): the shared BLE link settings. The MTU is the one the device agreed to
// (MtuRequest); a write carries at most the MTU less the 3-byte ATT header.
package com.tuya.smart.common;

/**
 * Process-wide singleton holding the link MTU and the mesh node with its keys; fields are volatile
 * so values set on one thread are seen by the others.
 */
public class BleConfigManager {
    private static final int ATT_HEADER = 3;
    private static final BleConfigManager INSTANCE = new BleConfigManager();

    /** BLE's default ATT MTU until a larger one is agreed. */
    private volatile int mtu = 23;

    public static BleConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * The value is stored as given; getMaxPacketSize subtracts the 3-byte header from it.
     */
    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * The default 23 gives 20 bytes per write; an agreed MTU of 185 gives 182.
     */
    public int getMaxPacketSize() {
        return mtu - ATT_HEADER;
    }

    // The mesh node this app talks to (added for SigMeshBatchActivator, TuyaSigMeshLocalGroup and
    // the mesh stand-ins): set by initMeshNode, its keys feed the shared CipherEngine.
    private final CipherEngine cipherEngine = new CipherEngine();
    private volatile com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode meshNode;
    private volatile byte[] appKey;

    public CipherEngine getCipherEngine() {
        return cipherEngine;
    }

    /**
     * Keys are hex; localAddress is this app's own 2-byte unicast address in the mesh. The stand-in
     * CipherEngine works with the application and device keys only, so the network key is not kept.
     */
    public void initMeshNode(com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode node, String appKey, String netKey,
                             byte[] localAddress, MeshSendCallback callback) {
        this.meshNode = node;
        // The hex string is decoded once, and the same bytes are kept here and passed to the
        // cipher engine.
        this.appKey = ByteUtils.hexToBytes(appKey);
        // A null node passes a null device key to the cipher engine.
        cipherEngine.init(this.appKey, node == null ? null : node.getDeviceKey(), localAddress, callback);
    }

    public com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode getMeshNode() {
        return meshNode;
    }

    public byte[] getDeviceKey() {
        // Read once into a local so the null check and the call see the same node, even if
        // initMeshNode runs at the same time.
        com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode node = meshNode;
        return node == null ? null : node.getDeviceKey();
    }

    public byte[] getAppKey() {
        return appKey;
    }
}
