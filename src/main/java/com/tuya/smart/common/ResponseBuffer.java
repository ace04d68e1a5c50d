/*
 * Serves one stored array through getChunk, only for id 1 and only after setBuffer stored
 * non-null.
 */
package com.tuya.smart.common;

public class ResponseBuffer extends PacketSource {

    private byte[] buffer;

    public ResponseBuffer() {
    }

    @Override
    byte[] getChunk(int id) {
        return id == 1 && buffer != null ? buffer : null;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
