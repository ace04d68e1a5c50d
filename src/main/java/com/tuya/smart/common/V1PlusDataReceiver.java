/*
 * Reassembles fragmented, encrypted BLE responses one frame per parseDataReceived call. unpack
 * reads a varint frame index and, on frame 0, a varint total length and a header byte, then stores
 * the remaining bytes. Its state sits in fields that persist between calls, so frame 0 must come
 * first and indexes must rise. When the byte count matches, the pieces are joined, decrypted with
 * the key keyProvider gives for keyIndex, and padded by padPacketBuf.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V1PlusDataReceiver implements PacketReceiver {
    private static final String TAG = "V1PlusDataReceiver";

    private final int STATE_OK = 0;
    private final int STATE_WAIT = 1;
    private final int STATE_ERROR = 2;
    private final int STATE_MORE = 3;
    private int lastIndex = 0;
    private int maxLength = 0;
    private int receLength = 0;
    private List<byte[]> recePacket = new ArrayList<>();
    private int keyIndex = 0;
    private int type = 0;

    private BleControllerApi keyProvider;

    public V1PlusDataReceiver(BleControllerApi body) {
        keyProvider = body;
    }

    private int unpack(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return STATE_ERROR;
        }
        int index = 0;
        int i = 0;
        // Index is a varint of at most four bytes; [0x81,0x01] gives 1 + (1<<7) = 129. If all four
        // carry the continuation bit, i reaches 4 and the frame is rejected.
        for (; i < 4 && i < packet.length; ++i) {
            byte ch = packet[i];
            index |= (ch & 0x7F) << ((i * 7));
            if ((ch >> 7 & 0x01) == 0) {
                break;
            }
        }
        if (i == 4) {
            return STATE_ERROR;
        }
        int x = i + 1;
        // Frame 0 starts a new message and clears any half-received one. The length varint is read
        // the same way; since x stops on its last byte, the header byte sits at x+1, its high
        // nibble choosing the key and its low nibble stored as type. Data then starts at x+2.
        if (index == 0) {
            int j = 0;
            for (; x <= i + 4 && x < packet.length; ++x) {
                byte ch = packet[x];
                j |= (ch & 0x7F) << ((x - 1 - i) * 7);
                if ((ch >> 7 & 0x01) == 0) {
                    break;
                }
            }
            maxLength = j;
            receLength = 0;
            lastIndex = 0;
            // Rejects a length varint with four continuation bytes, or a frame that ends before
            // the header byte.
            if (x == i + 5 || packet.length < x + 2) {
                return STATE_ERROR;
            }
            recePacket.clear();
            keyIndex = packet[x + 1] >> 4 & 0x0f;
            type = packet[x + 1] & 0x0f;
            x = x + 2;
        }
        // Later indexes must strictly rise, so a repeated or older frame returns an error.
        if (index != 0 && index <= lastIndex) {
            L.e(TAG, "unpack:  something wrong lastIndex = " + lastIndex + ", index = " + index);
            return STATE_ERROR;
        }
        byte[] temp = ByteUtils.slice(packet, x, packet.length - x);
        receLength += temp.length;
        lastIndex = index;
        recePacket.add(temp);
        L.i(TAG, "index = " + index + ",maxLength = " + maxLength + ", receLength = " + receLength + ",tempLength = " + temp.length);
        // Receiving more bytes than announced gives STATE_MORE, which parseDataReceived treats as
        // an error and answers with null.
        if (receLength < maxLength) {
            return STATE_WAIT;
        } else if (receLength == maxLength) {
            return STATE_OK;
        } else {
            return STATE_MORE;
        }
    }

    public byte[] assembleChunks() {
        return ByteUtils.concat(recePacket);
    }

    @Override
    public byte[] getHandshake() {
        return keyProvider.getSecretKey(5);
    }

    @Override
    public byte[] parseDataReceived(byte[] data) {
        int state = unpack(data);
        switch (state) {
            case STATE_OK: {
                L.w(TAG, "parseDataReceived: MTP_OK start parse");
                byte[] packet = assembleChunks();
                byte[] subkey = keyProvider.getSecretKey(keyIndex);
                byte[] responseBytes = SecretDecryptor.decrypt(packet, subkey);
                // Decrypted layout is two skipped bytes, a flags byte, a second byte, then the
                // payload from offset 4, so at least 5 bytes are required.
                if (responseBytes != null && responseBytes.length > 4) {
                    ByteBuffer newBuffer = ByteBuffer.wrap(responseBytes);
                    byte[] reserved = new byte[2];
                    newBuffer.get(reserved);
                    int flags = newBuffer.get() & 0xFF;
                    int intLow = newBuffer.get() & 0xFF;
                    return padPacketBuf(flags, intLow, ByteUtils.slice(responseBytes, 4, responseBytes.length - 4));
                } else {
                    L.e(TAG, "parseDataReceived: decrypt error = " + ByteUtils.toHexString(responseBytes));
                    // Decrypt failure still yields 260 bytes of 0xFF, unlike the null returned for
                    // incomplete or bad frames.
                    byte[] buffer = new byte[260];
                    Arrays.fill(buffer, (byte) 0xFF);
                    return buffer;
                }
            }
            case STATE_WAIT: {
                L.d(TAG, "parseDataReceived: wait for next frame");
                break;
            }
            default: {
                L.e(TAG, "parseDataReceived: something wrong");
            }
        }

        return null;
    }

    private byte[] padPacketBuf(int flag1, int flag2, byte[] payload) {
        byte[] buffer = ByteUtils.concat(new byte[]{(byte) flag1, (byte) flag2}, payload);
        // Pads with 0xFF up to 260 bytes in total: a 6-byte payload makes 8 bytes plus 252 of
        // padding, while longer buffers stay as they are.
        byte[] args = new byte[Math.max(0, 260 - buffer.length)];
        Arrays.fill(args, (byte) 0xFF);
        buffer = ByteUtils.concat(buffer, args);
        return buffer;
    }
}
