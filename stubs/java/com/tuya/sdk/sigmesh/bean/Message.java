// Stand-in for the Tuya SIG-mesh SDK's Message (a mesh message taken out of a network PDU, access
// or control; not served by any registry); only the members the in-repo com.tuya files use.
package com.tuya.sdk.sigmesh.bean;

public abstract class Message {
    private int opCode;

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }
}
