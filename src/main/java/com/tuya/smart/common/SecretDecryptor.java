// Missing from the first commit; written from its callers (PacketCodec, V1PlusDataReceiver,
// BleWifiV1Controller as AesCipher2): AES-ECB with the given key; encrypt zero-pads the data to
// a multiple of 16 bytes. Null when the cipher fails.
package com.tuya.smart.common;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stateless AES-ECB helpers that share the run method; the private constructor prevents instances.
 */
public final class SecretDecryptor {
    private SecretDecryptor() {
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        // NoPadding accepts only whole 16-byte blocks, so the data is zero-filled up to one: 20
        // bytes get 12 zeros to make 32, and 32 bytes stay as they are.
        int mod = data.length % 16;
        return run(Cipher.ENCRYPT_MODE, mod == 0 ? data : Arrays.copyOf(data, data.length + 16 - mod), key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        // No padding is removed, so data encrypted here keeps its added zeros after decryption,
        // and input that is not a multiple of 16 gives null.
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
