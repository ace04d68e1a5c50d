/*
 * Mesh command that sends a caller-supplied head and tail as one 8-byte payload, with send code
 * 0xc2 and response code 0xc3. The base class runs the send and calls buildPayload after the
 * target address is set.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

public class LightModeDataCommand extends MeshCommand {

    protected static int firstCode = 0xc2;
    protected static int secondCode = 0xc3;

    private static final int timeoutMs = 2000;
    private static final String actionName = "LightModeSetAction";
    private byte[] payloadTail;
    private byte[] payloadHead;

    public LightModeDataCommand(byte[] headData, byte[] tailData) {
        super(131072004, timeoutMs, firstCode, secondCode, null);
        payloadHead=headData;
        payloadTail = tailData;
    }

    @Override
    protected CommandBean createCommand(String string, byte[] bytes, CommandBean.CommandType commandType) {
        return buildCommandBean(string, bytes, commandType);
    }

    @Override
    public byte[] buildPayload() {
        encodedData = CommandEncoder.encode(address);
        // The buffer size is fixed. If head plus tail is longer than 8 bytes, put throws
        // BufferOverflowException; if shorter, the rest stays zero, so a 3-byte head and 3-byte
        // tail leave bytes 6 and 7 as 0.
        ByteBuffer payload = ByteBuffer.allocate(8);
        payload.put(payloadHead);
        payload.put(payloadTail);
        return payload.array();
    }

    @Override
    public int getResponseType() {
        return secondCode;
    }
}
