/*
 * Mesh command whose send and response codes are both 0xc7 and whose payload takes no caller data;
 * it encodes the target address before building the payload.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class LightModeSetCommand2 extends MeshCommand {

    protected static int firstCode = 0xc7;
    protected static int secondCode = 0xc7;

    private static final int timeoutMs = 2000;
    private static final String actionName = "LightModeSetAction";

    public LightModeSetCommand2() {
        super(131072004, timeoutMs, firstCode, secondCode, null);
    }

    @Override
    protected CommandBean createCommand(String string, byte[] bytes, CommandBean.CommandType commandType) {
        return buildCommandBean(string, bytes, commandType);
    }

    @Override
    public byte[] buildPayload() {
        // Sets the inherited encodedData from the address that sendRequest stores just before
        // calling buildPayload.
        encodedData = CommandEncoder.encode(address);
        // The payload is the 2000 timeout value itself, turned into bytes by ByteUtils.intToBytes.
        return ByteUtils.intToBytes(timeoutMs);
    }

    @Override
    public int getResponseType() {
        return secondCode;
    }
}
