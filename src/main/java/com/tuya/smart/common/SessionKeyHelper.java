// Missing from the first commit; written from its caller (BleWifiV1Controller): derives the
// session key from the device's key reply into the caller's 16-byte array, as the digest the
// other BLE keys use (PacketCodec.digestOrRandom).
package com.tuya.smart.common;

/**
 * Fills a key array that the caller owns from the digest of an input.
 */
public class SessionKeyHelper {

    public static void deriveKey(byte[] input, byte[] key) {
        byte[] digest = PacketCodec.digestOrRandom(input);
        // Copies as many digest bytes as fit: a 16-byte key takes the first 16, and a shorter
        // digest leaves the key's remaining bytes unchanged.
        System.arraycopy(digest, 0, key, 0, Math.min(digest.length, key.length));
    }
}
