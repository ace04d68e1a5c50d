// Stand-in for the Tuya SDK's HRequest (a request body ready to send to a device on the LAN; not
// served by any registry); only the member HardwareManager reads.
package com.tuya.sdk.hardwareprotocol.bean;

public class HRequest {
    private final byte[] data;

    public HRequest(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
