/*
 * Stateless byte-array helpers: comparison, hex and decimal text, byte-order reversal (used by
 * AesCcm around each AES block), joining, slicing and splitting, and big-endian integer packing.
 * Most methods return new arrays. reverseRange is the exception: it swaps in place and returns the
 * array it was given.
 */
package com.tuya.smart.common;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

public final class ByteUtils {
    private ByteUtils() {
    }

    public static String toStringWithCharset(byte[] byteArray, String charSet) throws
            UnsupportedEncodingException {
        return new String(byteArray, charSet);
    }

    /**
     * The same reference, including both being null, counts as equal. If only one is null they
     * differ; otherwise the lengths must match and then every byte.
     */
    public static boolean equals(byte[] a1, byte[] a2) {
        if (a1 == a2) {
            return true;
        }
        if (a1 == null || a2 == null) {
            return false;
        }

        int length = a1.length;
        if (a2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads two hex digits per byte in either case. A trailing odd digit is dropped: "0aFF" gives
     * {10, -1}. A pair that is not hex throws NumberFormatException.
     */
    public static byte[] hexToBytes(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            data[i] = (byte) v;
        }
        return data;
    }

    /**
     * Returns a new reversed copy and leaves values untouched; null input returns null.
     */
    public static byte[] reverse(byte[] values) {
        if (values == null) return null;
        int right = 0;
        final byte[] bytes = new byte[values.length];
        for (int left = values.length - 1; left >= 0; left--, right++) {
            bytes[left] = values[right];
        }
        return bytes;
    }

    /**
     * Swaps in place between the inclusive indices left and right. If left >= right, nothing
     * changes.
     */
    public static byte[] reverseRange(byte[] array, int left, int right) {
        while (left < right) {
            byte t = array[right];
            array[right] = array[left];
            array[left] = t;
            left += 1;
            right -= 1;
        }
        return array;
    }

    /**
     * Bytes are printed as signed decimals, so {1, -1} gives "[1, -1]".
     */
    public static String toArrayString(byte[] array) {
        if (array == null) {
            return "null";
        }
        if (array.length == 0) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder(array.length * 6);
        builder.append('[');
        builder.append(array[0]);

        for (int i = 1; i < array.length; i++) {
            builder.append(", ");
            builder.append(array[i]);
        }

        builder.append(']');
        return builder.toString();
    }

    /**
     * Writes two uppercase hex digits per byte. split goes between bytes only when it is not
     * blank, so {0x0A, 0xFF} gives "0A:FF" with ":" and "0AFF" with null.
     */
    public static String toHexString(byte[] array, String split) {
        if (array == null || array.length == 0) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        Formatter formatter = new Formatter(stringBuilder);

        formatter.format("%02X", array[0]);
        for (int i = 1; i < array.length; i++) {
            if (!StringUtils.isBlank(split)) {
                stringBuilder.append(split);
            }
            formatter.format("%02X", array[i]);
        }

        formatter.flush();
        formatter.close();

        return stringBuilder.toString();
    }


    public static String toHexString(byte[] array) {
        return toHexString(array, null);
    }

    public static byte[] concat(byte[]... parts) {
        return concat(java.util.Arrays.asList(parts));
    }

    /**
     * Null parts count as empty and are skipped. The sizes are summed first so that exactly one
     * array of the right size is filled.
     */
    public static byte[] concat(java.util.List<byte[]> parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part == null ? 0 : part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;
            }
        }
        return result;
    }

    /**
     * The end is clamped to data.length, so taking 4 bytes at offset 6 of an 8-byte array gives 2
     * bytes. An offset past the end throws.
     */
    public static byte[] slice(byte[] data, int offset, int length) {
        return java.util.Arrays.copyOfRange(data, offset, Math.min(offset + length, data.length));
    }

    public static byte[][] toArray2D(java.util.List<byte[]> list) {
        return list.toArray(new byte[list.size()][]);
    }

    /**
     * Widens without sign extension: byte -1 gives 255, and short -1 gives 65535.
     */
    public static int unsignedByteValue(byte b) {
        return b & 0xFF;
    }

    public static int unsignedShortValue(short s) {
        return s & 0xFFFF;
    }

    /** Big-endian, four bytes. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Little-endian, four bytes. */
    public static byte[] intToBytesLE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Big-endian, two bytes. */
    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Reads big-endian: {0x01, 0x02} gives 258. With more than four bytes, the earliest ones shift
     * out and only the last four remain.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Cuts data into pieces of at most size bytes, in order; the last piece may be shorter. */
    public static byte[][] split(byte[] data, int size) {
        java.util.List<byte[]> parts = new java.util.ArrayList<>();
        // size must be positive, or offset never advances. For example, 5 bytes with size 2 give
        // pieces of 2, 2 and 1.
        for (int offset = 0; offset < data.length; offset += size) {
            parts.add(slice(data, offset, size));
        }
        return toArray2D(parts);
    }
}
