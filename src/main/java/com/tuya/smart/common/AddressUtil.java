/*
 * Packs integers into two-byte big-endian arrays and back, for length fields given as decimal
 * strings or existing two-byte values.
 */
package com.tuya.smart.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AddressUtil {
    private static final String TAG = "o0oo00000o";

    public static byte[] shortToBytes(int i) {
        byte[] bytes = new byte[2];
        // High byte first; values above 65535 lose their upper bits, so 65536 yields {0, 0}.
        bytes[0] = (byte) ((i >> 8) & 0xFF);
        bytes[1] = (byte) (i & 0xFF);
        return bytes;
    }

    public static byte[] toLengthBytes(String string) {
        int length = Integer.parseInt(string);
        return shortToBytes(length);
    }



    public static byte[] bytesLengthPlusOne(byte[] bytes) {
        int length = readUnsignedShort(bytes);
        // 65535 plus one becomes 65536, which shortToBytes wraps to {0, 0}.
        length += 1;
        return shortToBytes(length);
    }

    public static int readUnsignedShort(byte[] bytes) {
        // Reads only the first two bytes, and fewer throws BufferUnderflowException; the mask maps
        // negatives to 0..65535, so {0xFF, 0xFE} gives 65534.
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort()
                & 0xFFFF;
    }
}
