// Missing from the first commit; written from its callers (BleDeviceController, which hands it with
// each notified frame to BLEJniLib.parseResponse): joins the fragments of one device reply, cut as
// BlePacketSplitter cuts them (variable-length index; the first fragment also carries the total length
// and a header byte whose high nibble is the key index), and opens it: key index 0 is clear text, any
// other is AES-ECB under the controller's key of that index (getSecretKey). The opened reply is its type
// byte, the low byte of its length and its payload, as BLEJniLib.parseResponse reads it.
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Rebuilds one reply from numbered fragments and then opens it. State carries over between calls,
 * so every frame of a reply has to go through the same instance. Fragments must come in the order
 * 0, 1, 2 and so on; a totalLength of -1 means no reply is being collected, so a frame out of
 * order drops the whole reply until the next fragment 0. Once the collected bytes reach
 * totalLength, key index 0 returns them unchanged and any other index decrypts them with
 * keyProvider's key for that index.
 */
public class ResponseParser implements PacketReceiver {
    private static final String TAG = "ResponseParser";

    private final BleControllerApi keyProvider;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * -1 while no reply is being collected; fragment 0 sets it, and it goes back to -1 when a
     * reply completes or is dropped.
     */
    private int totalLength = -1;
    private int lastIndex = -1;
    private int keyIndex;

    public ResponseParser(BleControllerApi keyProvider) {
        this.keyProvider = keyProvider;
    }

    @Override
    public byte[] getHandshake() {
        // Asks for the key of the index named by the latest fragment 0, or index 0 if no fragment
        // 0 has arrived yet.
        return keyProvider.getSecretKey(keyIndex);
    }

    /** The opened reply once its last fragment is in; null while waiting or when it cannot be read. */
    @Override
    public byte[] parseDataReceived(byte[] data) {
        // An empty frame changes no state.
        if (data == null || data.length == 0) {
            return null;
        }
        // A one-element array lets readVarint move the read position for its caller.
        int[] pos = {0};
        int index = readVarint(data, pos);
        if (index == 0) {
            totalLength = readVarint(data, pos);
            // A fragment 0 that ends before its header byte is dropped.
            if (pos[0] >= data.length) {
                totalLength = -1;
                return null;
            }
            // The high nibble of the header byte: 0x35 gives key index 3, and the mask removes the
            // sign extension of bytes above 0x7F, so 0xA5 gives 10.
            keyIndex = data[pos[0]++] >> 4 & 0x0F;
            // A new fragment 0 throws away any partial reply still in the buffer.
            received.reset();
        } else if (totalLength < 0 || index != lastIndex + 1) {
            // Reached for a later fragment that arrives with no reply in progress, or with an
            // index other than lastIndex + 1, such as a gap or a repeat.
            L.e(TAG, "parseDataReceived: fragment " + index + " out of order after " + lastIndex);
            totalLength = -1;
            return null;
        }
        lastIndex = index;
        // Everything after the index, and on fragment 0 also after the length and header byte, is
        // reply data.
        received.write(data, pos[0], data.length - pos[0]);
        if (received.size() < totalLength) {
            return null;
        }
        // Extra bytes in the last fragment are cut off: with totalLength 32 and 36 bytes received,
        // the first 32 are kept.
        byte[] body = Arrays.copyOf(received.toByteArray(), totalLength);
        totalLength = -1;
        if (keyIndex == 0) {
            return body;
        }
        byte[] key = keyProvider.getSecretKey(keyIndex);
        // Null when the provider has no key for the index or the cipher fails.
        return key == null ? null : SecretDecryptor.decrypt(body, key);
    }

    /**
     * Reads a little-endian base-128 varint at pos[0] and moves pos past it. Each byte adds 7
     * bits, and a set high bit means more bytes follow, so 0x96 0x01 gives 0x16 + (1 << 7) = 150.
     * Running out of data ends the value without an error.
     */
    static int readVarint(byte[] data, int[] pos) {
        int value = 0;
        for (int shift = 0; pos[0] < data.length; shift += 7) {
            byte b = data[pos[0]++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }
}
