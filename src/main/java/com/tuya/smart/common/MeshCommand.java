/*
 * Base mesh request that keeps a command's id, timeout, send and response codes and payload, and
 * sends it through a CipherEngine. sendRequest records the target and callback, decodes the hex
 * address, builds the payload, passes it with the inherited flag and sequence to cipher.send, then
 * calls execute. Subclasses change the payload and codes by overriding buildPayload and
 * getResponseType.
 */
package com.tuya.smart.common;

public class MeshCommand extends MeshRequest {

    private static final String TAG = "o00oo00o0o";
    private static final int retryCount = 4;

    private final int commandId;
    private final int timeout;
    private final int sendType;
    private final int responseType;

    private byte[] payload;

    public MeshCommand(int commandId, int timeout, int sendType, int responseType, byte[] payload) {
        this.commandId = commandId;
        this.timeout = timeout;
        this.sendType = sendType;
        this.responseType = responseType;
        this.payload = payload;
    }

    @Override
    public void sendRequest(String id, String address, CipherEngine cipherManager, byte[] meshKey, byte[] sessionKey, ActionCallbacks.Callback callback) {
        this.targetId = id;
        this.address = ByteUtils.hexToBytes(address);
        this.cipher = cipherManager;
        this.callback = callback;
        // This must come after the address assignment, because buildPayload encodes this.address
        // into encodedData, which the send call below reads.
        byte[] fullPayload = buildPayload();

        requestId = cipher.send(timeout, meshKey, sessionKey, this.address, requestFlag, encodedData,   requestSeq, getSendType(), fullPayload);

        execute();
    }

    @Override
    public byte[] buildPayload() {
        encodedData = CommandEncoder.encode(address);
        return payload;
    }

    @Override
    public int getSendType() {
        return sendType;
    }

    @Override
    public int getResponseType() {
        return responseType;
    }

    /**
     * The subclasses shown pass 2000; the same value also goes to cipher.send as its timeout.
     */
    public final int getTimeout() {
        return timeout;
    }

    public int getCommandId() {
        return commandId;
    }
}
