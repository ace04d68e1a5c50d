// Missing from the first commit; written from its callers (PacketCodec, BleScanParser): AES-CBC
// without padding (callers pad to 16 bytes); null when the cipher fails.
package com.tuya.smart.common;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static AES-CBC helper; the key length selects AES-128, 192 or 256.
 */
public final class AesCipher {
    private AesCipher() {
    }

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            // With NoPadding, the data must be a multiple of 16 bytes and the IV exactly 16 bytes;
            // for example, 20 bytes of data fail and 32 work.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure, including a bad key, IV or length, returns null rather than throwing.
            return null;
        }
    }
}
