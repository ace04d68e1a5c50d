/*
 * The digest covers the whole array passed to the constructor, and each of its 16 bytes becomes
 * two hex digits, so the result is always 32 characters.
 */
package ch.cec.ircontrol.gateway2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte array, as lower-case hex.
 */
public class Md5Hasher {
    private final byte[] data;

    public Md5Hasher(byte[] data) {
        this.data = data;
    }

    public String getHash() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 prints as
                // ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
