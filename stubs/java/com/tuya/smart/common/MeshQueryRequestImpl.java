// Stand-in for the vendor mesh stack's group query request (not served by any registry), written
// from TuyaSigMeshLocalGroup: asks the nodes of a group address to answer (LocalDeviceQuery
// collects the answers). Its opcodes 0xD0/0xD1 are the stand-in's own, not the vendor's.
package com.tuya.smart.common;

public class MeshQueryRequestImpl extends MeshCommand {
    static final int QUERY = 0xD0;
    static final int QUERY_STATUS = 0xD1;

    public MeshQueryRequestImpl() {
        super(0x07D00004, 2000, QUERY, QUERY_STATUS, new byte[0]);
    }
}
