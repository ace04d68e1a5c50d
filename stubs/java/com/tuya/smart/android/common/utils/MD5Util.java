// Stand-in for the Tuya SDK's MD5 helper (not served by any registry); only the members the
// in-repo com.tuya files call: the MD5 digest of the UTF-8 text, Base64-encoded (no wrap), and
// its 16-character form (the middle 16 hex digits of the digest).
package com.tuya.smart.android.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {
    private MD5Util() {
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5AsBase64(String text) {
        return Base64.encodeToString(md5(text), Base64.NO_WRAP);
    }

    public static String md5AsBase64For16(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(text)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.substring(8, 24);
    }
}
