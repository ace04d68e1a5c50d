// Stand-in for the Tuya SDK's AESUtil (not served by any registry): AES with the set algorithm
// ("AES" = AES/ECB/PKCS5Padding) and key. Texts are UTF-8; encrypt/decrypt of a String use hex
// for the cipher text, the Base64 variants Base64 (no wrap). Only the members the in-repo
// com.tuya files call.
package com.tuya.smart.android.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private String algo = "AES";
    private byte[] keyValue;

    public void setALGO(String algo) {
        this.algo = algo;
    }

    public void setKeyValue(byte[] keyValue) {
        this.keyValue = keyValue;
    }

    private byte[] run(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algo);
        cipher.init(mode, new SecretKeySpec(keyValue, "AES"));
        return cipher.doFinal(data);
    }

    public byte[] encryptWithBytes(String text) throws Exception {
        return run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
    }

    public String encrypt(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : encryptWithBytes(text)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public String encryptWithBase64(String text) throws Exception {
        return Base64.encodeToString(encryptWithBytes(text), Base64.NO_WRAP);
    }

    public String decrypt(byte[] data) throws Exception {
        return new String(run(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
    }

    public String decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return decrypt(data);
    }

    public String decryptWithBase64(String text) throws Exception {
        return decrypt(Base64.decode(text, Base64.NO_WRAP));
    }
}
