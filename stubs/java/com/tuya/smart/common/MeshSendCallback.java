// Stand-in for the vendor SIG-mesh stack's MeshSendCallback (not served by any registry), written
// from SigMeshBatchActivator and used by the CipherEngine stand-in: control messages the engine
// opens, and each PDU it builds (a non-null answer replaces the PDU).
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.ControlMessage;

public interface MeshSendCallback {
    void onControlMessage(ControlMessage message);

    byte[] handlePdu(byte[] pdu);
}
