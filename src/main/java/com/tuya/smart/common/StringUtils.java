/*
 * Converts between strings and bytes in the platform default charset and tests strings for
 * blankness. getBytes is simply getBytesPadded with no fixed length.
 */
package com.tuya.smart.common;

import java.nio.charset.Charset;

public final class StringUtils {
    private StringUtils() {
    }

    public static String toStringOrNull(byte[] input) {
        if (input != null && input.length > 0) {
            // The result is trimmed, so input made only of whitespace returns "" rather than null.
            return new String(input, Charset.defaultCharset()).trim();
        }
        return null;
    }

    public static byte[] getBytes(String src) {
        return getBytesPadded(src, 0);
    }

    /**
     * With a positive length, copies into a zero-filled array and truncates as needed: "abc" with
     * length 5 gives a, b, c, 0, 0, and with length 2 gives just a, b.
     */
    public static byte[] getBytesPadded(String src, int length) {
        if (length <= 0) {
            return src.getBytes(Charset.defaultCharset());
        }
        byte[] bytes = new byte[length];
        byte[] temp = src.getBytes(Charset.defaultCharset());
        System.arraycopy(temp, 0, bytes, 0, temp.length <= length ? temp.length : length);
        return bytes;
    }

    /**
     * 判断字符串是否为null或者空字符串
     */
    public static boolean isBlank(String token) {
        return null == token || token.trim().isEmpty();
    }




}
