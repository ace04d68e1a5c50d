/*
 * Builds outgoing BLE byte frames without holding any state. buildPacket and buildMultiPacket lay
 * out command headers and sub-packets. encryptPayload puts a type byte ahead of plain or
 * AES-encrypted payloads. fragmentPayload encrypts a checksummed body and splits it into fragments
 * of up to BLOCK_SIZE bytes, each marked with a varint index. The private helpers supply header
 * bits, varint lengths and the MD5 digest; digestOrRandom falls back to randomChars when hashing
 * fails.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.bean.RequestPackage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 包编解码
 */
public class PacketCodec {

    /**
     * Fragment size used only by fragmentPayload, so a fragment's index, length and header bytes
     * come out of these 20 bytes; encryptPayload pads to its own local 16 instead.
     */
    public static final int BLOCK_SIZE = 20;

    /**
     * 返回二进制的指定bits位字符串
     */
    private static String getFixedBinaryString(int integer, int bits) {
        // Takes bits zeros from the binary form of 1<<bits, then left-pads a short value or keeps
        // only the lowest bits characters of a long one: version 2 with bits 3 gives "010", and
        // version 9 ("1001") gives "001".
        String addZeros = Integer.toBinaryString(1 << bits).substring(1);
        String _binaryString = Integer.toBinaryString(integer);
        if (_binaryString.length() < bits) {
            addZeros = addZeros.substring(_binaryString.length()) + _binaryString;
        } else {
            addZeros = _binaryString.substring(_binaryString.length() - bits);
        }
        return addZeros;
    }

    /**
     * 产生随机数
     */
    public static byte[] randomChars() {
        // Each of the 16 bytes comes from its own SecureRandom draw; the result serves as the
        // default IV in encryptPayload and as the fallback digest.
        byte[] chars = new byte[16];
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            chars[i] = (byte) rand.nextInt(255);
        }
        return chars;
    }

    /**
     * Little-endian base-128 varint with 0x80 set on every byte but the last: 300 gives 300%128=44
     * with the flag (0xAC), then 2 (0x02). The do-while makes 0 encode as one 0x00 byte, which is
     * how fragment index 0 is written.
     */
    private static byte[] getVariableByte(int remaining) {
        byte[] encodedByte = new byte[0];
        do {
            byte digit = (byte) (remaining % 128);
            remaining = remaining / 128;
            if (remaining > 0) {
                digit |= 0x80;
            }
            encodedByte = ByteUtils.concat(encodedByte, new byte[]{digit});
        } while (remaining > 0);
        return encodedByte;
    }

    /**
     * Writes cmd, version, packetId and flag in that order, adds keys only when flag is nonzero
     * (null keys become empty), then appends ChecksumUtil.crc16 of everything before it, so the
     * checksum covers header and keys together.
     */
    public static byte[] buildPacket(int cmd, int version, int packetId, byte[] keys, int flag) {
        List<byte[]> list = new ArrayList<>();
        list.add(ByteUtils.intToBytes(cmd));
        list.add(ByteUtils.intToBytes(version));
        list.add(ByteUtils.shortToBytes(packetId));
        list.add(ByteUtils.shortToBytes(flag));

        if (flag != 0) {
            if (keys == null) {
                keys = new byte[0];
            }
            list.add(keys);
        }
        byte[] result = ByteUtils.concat(list);
        byte[] checksum = ChecksumUtil.crc16(result);
        return ByteUtils.concat(result, checksum);
    }

    public static byte[] buildMultiPacket(List<Integer> intents, List<Integer> intentIds, List<RequestPackage> packages) {
        int intentsCount = intents.size();
        int intentIdsCount = intentIds.size();
        int packagesCount = packages.size();
        // The three lists are parallel, so any size mismatch returns an empty array instead of
        // throwing.
        if (intentsCount != intentIdsCount || intentsCount != packagesCount) {
            return new byte[]{};
        }
        List<byte[]> list = new ArrayList<>(intentsCount);
        int listSize = intentsCount;
        for (int i = 0; i < listSize; i++) {
            // Three-byte sub-header per entry, each value narrowed to one byte so 300 becomes 44;
            // null intents or ids become 0, and the length is getLen() rather than the data
            // array's size.
            byte[] byteHeader = new byte[]{
                    (byte) (intents.get(i) == null ? 0 : intents.get(i).intValue()),
                    (byte) (intentIds.get(i) == null ? 0 : intentIds.get(i).intValue()),
                    (byte) packages.get(i).getLen()
            };
            byte[] subPacketByte = ByteUtils.concat(byteHeader, packages.get(i).getData());
            list.add(subPacketByte);
        }
        byte[] multiRequestData = ByteUtils.concat(list);
        return multiRequestData;
    }

    /**
     * md5 turns a missing MD5 algorithm into IllegalStateException, which this catch also takes;
     * either way the caller gets 16 bytes, the real digest or random ones.
     */
    public static byte[] digestOrRandom(byte[] data) {
        byte[] digest;

        try {

            digest = md5(data);
        } catch (Exception e) {
            e.printStackTrace();
            digest = randomChars();
        }
        return digest;
    }

    /**
     * Output always starts with payloadType. Type 0 copies the payload in the clear behind it; any
     * other type zero-pads, encrypts through AesCipher with digest and iv, and emits type, IV,
     * ciphertext. A null payload counts as empty.
     */
    public static byte[] encryptPayload(byte[] digest, int payloadType, byte[] iv, byte[] payload) {

        if (payload == null) {
            payload = new byte[0];
        }
        byte[] encryptedPayload;
        if (payloadType == 0) {
            encryptedPayload = new byte[1 + payload.length];
            encryptedPayload[0] = (byte) payloadType;
            System.arraycopy(payload, 0, encryptedPayload, 1, payload.length);
        } else {
            // The generated IV is written right after the type byte, just like one the caller
            // supplies.
            if (iv == null) {
                iv = randomChars();
            }
            // This local 16 shadows the class BLOCK_SIZE of 20. A 20-byte payload has remainder 4
            // and gets 12 zero bytes, reaching 32; a multiple of 16, including empty, is left
            // unpadded.
            final byte BLOCK_SIZE = 16;
            int mod = payload.length % BLOCK_SIZE;
            if (mod != 0) {
                byte[] BLOCK = new byte[BLOCK_SIZE - mod];
                Arrays.fill(BLOCK, (byte) 0);
                payload = ByteUtils.concat(payload, BLOCK);
            }

            byte[] data = AesCipher.encrypt(digest, iv, payload);
            // A null cipher result counts as empty, leaving only the type byte and IV.
            if (data == null) {
                data = new byte[0];
            }
            encryptedPayload = new byte[iv.length + data.length + 1];
            encryptedPayload[0] = (byte) payloadType;
            System.arraycopy(iv, 0, encryptedPayload, 1, iv.length);
            System.arraycopy(data, 0, encryptedPayload, 1 + iv.length, data.length);
        }

        return encryptedPayload;
    }


    public static byte[][] fragmentPayload(int version, byte[] key, byte[] rand, int sequence, int code, byte[] data, int length) {
        List<byte[]> chunks = new ArrayList<>();
        List<byte[]> preChunks = new ArrayList<>();

        // header bits: random-present flag, 3 version bits, 4 reserved bits
        String binaryHeader = "";
        // With rand and version 3 the bits are "1"+"011"+"0000", parsed later as 0xB0; without
        // rand it is 0x30. Versions above 7 keep only their low three bits.
        if (rand == null) {
            binaryHeader += "0" + getFixedBinaryString(version, 3);
            binaryHeader += "0000";
        } else {
            binaryHeader += "1" + getFixedBinaryString(version, 3);
            binaryHeader += "0000";
            // rand is hashed into the checksum and later prepended in the clear, but never goes
            // into the encrypted chunks.
            preChunks.add(rand);
        }

        chunks.add(ByteUtils.shortToBytes(sequence));
        byte[] codeBytes = new byte[]{(byte) code};
        chunks.add(codeBytes);
        // length is sent as given, cut to one byte, independent of data.length.
        byte[] lengthBytes = new byte[]{(byte) length};
        chunks.add(lengthBytes);
        if (data == null) {
            data = new byte[0];
        }
        chunks.add(data);
        //calculate body checksum
        preChunks.add(ByteUtils.shortToBytes(sequence));
        preChunks.add(codeBytes);
        preChunks.add(lengthBytes);
        preChunks.add(data);
        // Checksum input is rand (if any), then sequence, code, length and data, in the same order
        // as the body.
        byte[] bodyChecksum = ChecksumUtil.crc16(ByteUtils.concat(preChunks));
        chunks.add(bodyChecksum);

        byte[] bodyBytes = SecretDecryptor.encrypt(ByteUtils.concat(chunks), key);
        if (rand != null) {
            bodyBytes = ByteUtils.concat(rand, bodyBytes);
        }


        // The size counts the clear rand prefix as well as the encrypted body.
        int payloadSizeSum = bodyBytes.length;
        int offset = 0;
        int chunkIndex = 0;
        List<byte[]> packetChunks = new ArrayList<>();
        // For a 40-byte body, fragment 0 spends 3 bytes on [0][40][header] and carries 17 body
        // bytes, fragment 1 spends 1 on [1] and carries 19, fragment 2 carries the last 4. The
        // do-while emits one fragment even for an empty body.
        do {
            byte[] subBuffer = ByteUtils.concat(new byte[]{}, getVariableByte(chunkIndex));
            if (chunkIndex == 0) {
                byte[] varByteBuffer = getVariableByte(payloadSizeSum);
                int binaryHeaderInt = Integer.parseInt(binaryHeader, 2);
                subBuffer = ByteUtils.concat(ByteUtils.concat(subBuffer, varByteBuffer), new byte[]{(byte) binaryHeaderInt});
            }
            byte[] restBytes = ByteUtils.slice(bodyBytes, offset, BLOCK_SIZE - subBuffer.length);
            subBuffer = ByteUtils.concat(subBuffer, restBytes);
            packetChunks.add(subBuffer);
            // offset moves by the bytes slice actually returned, so the loop stops once the whole
            // body is placed.
            offset += restBytes.length;
            chunkIndex++;
        } while (offset < payloadSizeSum);
        return ByteUtils.toArray2D(packetChunks);
    }

    /**
     * Converts the checked exception into IllegalStateException so digestOrRandom can catch it as
     * a plain Exception.
     */
    private static byte[] md5(byte[] bytes) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            return md.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
