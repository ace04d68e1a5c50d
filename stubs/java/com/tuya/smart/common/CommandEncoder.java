// Stand-in for the vendor SIG-mesh stack's application key id (aid) derivation (not served by any
// registry), written from MeshCommand and its subclasses: the 6-bit id that tells a node which
// application key a message is under. The derivation (SHA-256 of the key) is the stand-in's own.
package com.tuya.smart.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommandEncoder {
    private CommandEncoder() {
    }

    public static byte[] encode(byte[] appKey) {
        if (appKey == null) {
            return null;
        }
        try {
            return new byte[]{(byte) (MessageDigest.getInstance("SHA-256").digest(appKey)[0] & 0x3F)};
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
