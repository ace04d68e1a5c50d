// Stand-in for the Tuya mesh SDK's CommandBean (one GATT write to a mesh node: address, service,
// characteristic, data and write type; not served by any registry); only the members the in-repo
// com.tuya files call.
package com.tuya.sdk.tuyamesh.bean;

import java.util.UUID;

public class CommandBean {
    public enum CommandType {
        WRITE, WRITE_NO_RESPONSE
    }

    public String macAddress;
    public UUID serviceUUID;
    public UUID characteristicUUID;
    public byte[] data;
    public CommandType type;

    public static CommandBean newInstance() {
        return new CommandBean();
    }
}
