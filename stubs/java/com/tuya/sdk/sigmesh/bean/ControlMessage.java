// Stand-in for the Tuya SIG-mesh SDK's ControlMessage (a mesh transport control message; not
// served by any registry); nothing beyond Message is used by the in-repo com.tuya files.
package com.tuya.sdk.sigmesh.bean;

public class ControlMessage extends Message {
    private byte[] parameters;

    public void setParameters(byte[] parameters) {
        this.parameters = parameters;
    }
}
