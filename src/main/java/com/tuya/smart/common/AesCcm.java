/*
 * Encrypts and authenticates short fixed-size frames in a CCM-style scheme, using single AES
 * blocks computed in reversed byte order. ccmEncrypt first runs a CBC-MAC over the 15 payload
 * bytes at pdu[5..19]. It writes the first two MAC bytes to pdu[3..4], then XORs the payload with
 * one counter-mode keystream block. ccmDecrypt reverses this for 13 payload bytes at pdu[7..19]
 * and checks them against the two bytes at pdu[5..6]. Both methods change pdu in place and return
 * that same array, so pdu must hold at least 20 bytes.
 */
package com.tuya.smart.common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCcm {

    private static final boolean ENABLED = true;

    private AesCcm() {
    }

    /**
     * Reverses both the key and the block before the AES call, so callers hold them in the
     * opposite byte order from the cipher. With NoPadding, inbuffer must be a multiple of 16
     * bytes.
     */
    public static byte[] encryptEcb(byte[] key, byte[] inbuffer) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        key = ByteUtils.reverse(key);
        inbuffer = ByteUtils.reverse(inbuffer);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(inbuffer);

    }

    public static byte[] ccmEncrypt(byte[] SecretKey, byte[] iv, byte[] pdu) {

        byte[] B0 = new byte[16];
        byte[] A0 = new byte[16];
        byte[] mic = null;

        System.arraycopy(iv, 0, B0, 0, 8);//拷贝iv
        // B0 holds iv[0..7] in bytes 0 to 7 and the payload length 15 at byte 8; the remaining
        // bytes stay zero.
        B0[8] = 15;//数据长度

        // Encrypting B0 starts the CBC-MAC chain that the loop below extends.
        mic = encryptBlockReversed(SecretKey, B0);
        //计算mic
        for (int s = 0, index = 0; s < 15; s++) {
            if (mic != null) {
                mic[index & 0xf] ^= pdu[s + 5];
            }
            index++;
            // index reaches 15 only when s == 14, so the chain is encrypted once more, after all
            // 15 bytes have been XORed in.
            if (((index & 0xf) == 0xf) || (s == 14)) {
                mic = encryptBlockReversed(SecretKey, mic);
            }
        }
        //拷贝mic
        for (int d = 0; d < 2; d++) {
            if (mic != null) {
                // Only the first two MAC bytes are kept, and they go into pdu[3] and pdu[4].
                pdu[d + 3] = mic[d];
            }
        }

        if (mic != null) {
            for (int f = 0; f < mic.length; f++) {
                mic[f] = 0x00;
            }
        }

        if (mic != null) {
            // mic is reused as the counter block: byte 0 is the counter, starting at 0, and
            // iv[0..7] sit in bytes 1 to 8.
            System.arraycopy(iv, 0, mic, 1, 8);//拷贝iv
        }
        for (int s = 0, index = 0; s < 15; s++) {

            // A new keystream block is drawn whenever index is a multiple of 16, so with 15 bytes
            // only counter 0 is ever used.
            if ((index & 0xf) == 0) {
                A0 = encryptBlockReversed(SecretKey, mic);
                if (mic != null) {
                    mic[0]++;
                }
            }
            index++;
            if (A0 != null) {
                int offset = s + 5;
                pdu[offset] = (byte) (pdu[offset] ^ A0[index - 1 & 0xf]);
            }

        }
        return pdu;
    }


    /**
     * Plain AES decryption of whole 16-byte blocks, with no byte reversal applied.
     */
    public static byte[] decryptEcb(byte[] key, byte[] inbuffer) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(inbuffer);
    }

    public static byte[] ccmDecrypt(byte[] SecretKey, byte[] iv, byte[] pdu) {

        byte[] B0 = new byte[16];
        byte[] A0 = new byte[16];
        byte[] mic = null;

        // Counter block: iv[0..7] in bytes 1 to 8 and the counter in byte 0, starting at 0; all 13
        // bytes fall within one keystream block.
        System.arraycopy(iv, 0, B0, 1, 8);//拷贝iv
        for (int s = 0, index = 0; s < 13; s++) {

            if ((index & 0xf) == 0) {
                A0 = encryptBlockReversed(SecretKey, B0);
                B0[0]++;
            }
            if (A0 != null) {
                int offset = s + 7;
                pdu[offset] = (byte) (pdu[offset] ^ A0[index & 0xf]);
            }
            index++;
        }


        //计算mic
        for (int f = 0; f < B0.length; f++) {
            // Clears the counter block so it can be rebuilt as the first MAC block, this time with
            // length 13 at byte 8.
            B0[f] = 0x00;
        }

        System.arraycopy(iv, 0, B0, 0, 8);//拷贝iv
        B0[8] = (byte) 13;//数据长度

        mic = encryptBlockReversed(SecretKey, B0);
        for (int s = 0, index = 0; s < 13; s++) {
            if (mic != null) {
                // The MAC is taken over the bytes that were just decrypted, which mirrors
                // ccmEncrypt, where the MAC is computed before encrypting.
                mic[index & 0xf] ^= pdu[s + 7];
            }
            index++;
            if (((index & 0xf) == 0xf) || (s == 12)) {
                mic = encryptBlockReversed(SecretKey, mic);
            }
        }
        //验证mic
        if (mic == null) {
            return null;
        }
        for (int d = 0; d < 2; d++) {
            // On a mismatch null is returned, but pdu has already been decrypted in place by that
            // point.
            if (pdu[d + 5] != mic[d]) {
                return null;
            }

        }
        return pdu;
    }

    /**
     * Runs one block through encryptEcb and reverses the output, so key, input and output all stay
     * in reversed byte order. Any checked crypto exception is printed and turned into null.
     */
    public static byte[] encryptBlockReversed(byte[] key, byte[] iv) {
        try {
            return ByteUtils.reverse(encryptEcb(key, iv));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
