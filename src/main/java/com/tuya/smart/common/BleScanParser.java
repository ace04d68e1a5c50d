/*
 * Turns a raw BLE advertising record into a BLEScanDevBean, or into null when the record matches
 * no known layout. parse takes the first manufacturer-specific field, reads its first two bytes as
 * a little-endian flag and hands the field to one of four payload parsers. Every layout except the
 * key layout must first pass isTargetDevice. Each parser reads fields through a ByteBuffer,
 * rejects bad lengths or type bytes, and rejects an empty, all-zero or all-'F' key through
 * isValidKey before it fills the bean. findFirstAdData and extractAdData walk the
 * length-type-content structures that the parsers rely on.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleScanParser {

    /**
     * The layout is a 2-byte manufacturer id, 6 address bytes, 1 bond byte and then the rest as
     * the name, so the 18-byte minimum leaves at least 9 name bytes.
     */
    private static BLEScanDevBean parseKeyPayload(BLEScanDevBean deviceBean, byte[] data) {
        if (data == null || data.length < 18) return null;

        byte[] mfrId = new byte[2];
        byte[] macBytes = new byte[6];
        // The name takes everything after the 9 fixed bytes; for example, a 20-byte payload gives
        // an 11-byte name.
        byte[] nameBytes = new byte[data.length - mfrId.length - macBytes.length - 1];

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.get(mfrId);
        buffer.get(macBytes);
        // A bond byte of 1 maps to 200 and any other value to 300, passed in the same argument
        // slot that parseEncryptedPayload fills with signalLevel.
        int bondFlag = (buffer.get() & 0xFF) == 1 ? 200 : 300;
        buffer.get(nameBytes);

        // Both the 22788 and the 22916 flags reach this parser, and isTargetModel records the
        // result of this separate check on the reversed id bytes.
        boolean isTargetModel = ByteUtils.bytesToInt(ByteUtils.reverse(mfrId)) == 22916;
        String mac = ByteUtils.toHexString(macBytes, ":");
        String name = StringUtils.toStringOrNull(nameBytes);
        if (mac != null) {
            // Separators are stripped and the case is lowered, so the 12-character check and the
            // pair reversal below see bare hex digits.
            mac = mac.replace(":", "").toLowerCase();
        }

        boolean isKeyName = name.startsWith("key");
        // Only names that start with "key" get their address reversed, swapping whole two-digit
        // pairs, so "a1b2c3d4e5f6" becomes "f6e5d4c3b2a1".
        if (isKeyName && !TextUtils.isEmpty(mac) && mac.length() == 12) {
            // reverse the byte order of the hex address
            StringBuilder sb = new StringBuilder();
            List<char[]> macParts = new ArrayList<>(6);
            for (int i = 0; i < 12; i += 2) {
                macParts.add(new char[]{mac.charAt(i), mac.charAt(i + 1)});
            }
            for (int i = 5; i >= 0; i--) {
                sb.append(macParts.get(i));
            }
            mac = sb.toString();
        }

        // The name bytes serve as the key here, so an empty, all-zero or all-'F' name rejects the
        // payload even after everything else has been parsed.
        if (!isValidKey(nameBytes)) return null;
        deviceBean.setBLEDevBeanInfo(isTargetModel, 1, name, nameBytes, mac, mac, false,
                isKeyName, bondFlag, BleScanTypes.TYPE_KEY);
        return deviceBean;
    }


    /**
     * Needs 26 bytes: a 2-byte manufacturer id, an 8-byte id and 16 bytes of info, and any bytes
     * after these are ignored. The bonded argument only chooses between TYPE_SERVICE_ON and
     * TYPE_SERVICE_OFF.
     */
    private static BLEScanDevBean parseServicePayload(BLEScanDevBean deviceBean, byte[] data, boolean bonded) {
        if (data == null || data.length < 26) return null;

        // The bond state comes from bit 7 of data[0], which is also the first manufacturer id
        // byte, and is read before the buffer advances.
        boolean isBonded = ((data[0] >> 7) & 0x01) == 1;
        byte[] mfrId = new byte[2];
        byte[] encryptedId = new byte[8];
        byte[] encryptedInfo = new byte[16];

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.get(mfrId);
        buffer.get(encryptedId);
        buffer.get(encryptedInfo);

        if (!isValidKey(encryptedId)) return null;
        deviceBean.setBLEDevBeanInfo(isBonded, 1,
                StringUtils.toStringOrNull(encryptedId),
                encryptedId,
                StringUtils.toStringOrNull(encryptedInfo),
                100, bonded ? BleScanTypes.TYPE_SERVICE_ON : BleScanTypes.TYPE_SERVICE_OFF);
        return deviceBean;
    }


    /**
     * data is the manufacturer field and fullBytes the whole scan record, which is searched again
     * for a type-22 field holding the key. data holds a 2-byte model id, a bond byte, a beacon
     * type that must be 3, a scheme byte, a 2-byte device id, one skipped byte and 16 bytes for
     * initVector, 24 bytes in all.
     */
    private static BLEScanDevBean parseEncryptedPayload(BLEScanDevBean deviceBean, byte[] data, byte[] fullBytes) {
        if (data == null || data.length < 24) return null;

        byte[] modelId = new byte[2];
        byte[] deviceId = new byte[2];

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.get(modelId);
        boolean bonded = (buffer.get() >> 7 & 0x01) == 1;
        int beaconType = buffer.get() & 0x0FF;
        if (beaconType != 3) return null;

        int encryptedScheme = buffer.get() & 0x0FF;
        buffer.get(deviceId);
        buffer.get();

        // Scheme 0 leaves factoryReset false and scheme 3 sets it; any other scheme drops the
        // device.
        if (!(encryptedScheme == 0
                || encryptedScheme == 3)) {
            return null;
        }

        boolean factoryReset = (encryptedScheme == 3) ? true : false;
        byte[] initVector = new byte[16];
        buffer.get(initVector);

        // Only the second device id byte carries flags: bit 0 isBLEMeshDev, bit 2 isSupportFta and
        // bit 3 reserved4, while bits 1, 4 and 5 must be clear and bits 6 and 7 are ignored.
        int flags = deviceId[1] & 0xFF;
        int isBLEMeshDev = flags & 0x00000001;
        int isSupportFta = flags & 0x00000004;
        int reserved4 = flags & 0x00000008;
        int reserved5 = flags & 0x00000020;
        int reserved6 = flags & 0x00000010;
        int reserved7 = flags & 0x00000002;
        if (reserved5 > 0 || reserved6 > 0 || reserved7 > 0) return null;

        boolean onlyScanForFactoryResetDevice = reserved4 > 0;
        int rssiSpecia;
        int signalLevel;
        // For example, flags 0x01 give TYPE_ENCRYPTED_A with level 100, 0x05 give TYPE_ENCRYPTED_B
        // with 100, 0x08 give TYPE_ENCRYPTED_C with 200, and 0x00 are rejected.
        if (isBLEMeshDev == 1) {
            rssiSpecia = isSupportFta <= 0 && reserved4 <= 0 ? BleScanTypes.TYPE_ENCRYPTED_A
                    : BleScanTypes.TYPE_ENCRYPTED_B;
            signalLevel = 100;
        } else if (isSupportFta > 0 || reserved4 > 0) {
            rssiSpecia = BleScanTypes.TYPE_ENCRYPTED_C;
            signalLevel = 200;
        } else {
            return null;
        }

        byte[] adData = findFirstAdData(22, fullBytes);
        if (adData == null) return null;
        // adData leaves out the type byte, so adData.length + 1 is the field's length byte. A
        // length of 12 means 2 skipped bytes, a flag byte and an 8-byte key, and 20 means the same
        // with a 16-byte key.
        int encryKeyLen = adData.length + 1 == 12 ?
                8 :
                adData.length + 1 == 20 ?
                        16
                        : -1;
        if (encryKeyLen == -1) return null;

        byte[] encryKey = new byte[encryKeyLen];
        ByteBuffer buffer2 = ByteBuffer.wrap(adData);
        buffer2.get(new byte[2]);

        int encyDesFlag = buffer2.get() & 0x0FF;
        buffer2.get(encryKey);

        boolean hasReset;
        // Only flag values 0 and 1 are accepted, and any other value drops the device.
        switch (encyDesFlag) {
            case 0:
                hasReset = false;
                break;
            case 1:
                hasReset = true;
                break;
            default:
                return null;
        }

        byte[] mainEncryKey = PacketCodec.digestOrRandom(encryKey);
        // decrypt receives the derived key in both of its first two slots and the 16 bytes read
        // into initVector as the third, and its output becomes the mac string.
        byte[] decodedMac = AesCipher.decrypt(mainEncryKey, mainEncryKey, initVector);
        // A blank decrypted string rejects the device only under scheme 0; under factory-reset
        // scheme 3 it is accepted.
        if (!factoryReset && StringUtils.isBlank(StringUtils.toStringOrNull(decodedMac))) {
            return null;
        }
        String mac = factoryReset ? StringUtils.toStringOrNull(decodedMac) :
                StringUtils.toStringOrNull(decodedMac);
        if (!isValidKey(encryKey)) return null;

        deviceBean.setBLEDevBeanInfo(bonded, beaconType, StringUtils.toStringOrNull(encryKey),
                encryKey,
                mac,
                "",
                onlyScanForFactoryResetDevice, hasReset, signalLevel, rssiSpecia);
        return deviceBean;
    }

    public static BLEScanDevBean parse(String name, String address, int rssi, byte[] scanRecord) {
        // manufacturer specific data
        byte[] adData = findFirstAdData(255, scanRecord);

        if (adData == null || adData.length < 2) return null;
        // The first two bytes are read little-endian: 0x01 then 0x02 give 0x0201 = 513, which
        // matches no case and returns null.
        int flag = (adData[1] & 0xFF) << 8 | (adData[0] & 0xFF);
        BLEScanDevBean deviceBean = new BLEScanDevBean(name, address, rssi, scanRecord);
        switch (flag) {
            case 22788:
            case 22916:
                return parseKeyPayload(deviceBean, adData);

            case 22786:
            case 22914:
                // Every case except the key flags first needs isTargetDevice to accept the record
                // before any payload is parsed.
                if (!isTargetDevice(scanRecord)) return null;
                if (adData.length >= 26) return parseServicePayload(deviceBean, adData, false);
                return null;

            case 26882:
            case 27010:
                if (!isTargetDevice(scanRecord)) return null;
                if (adData.length >= 26) return parseServicePayload(deviceBean, adData, true);
                return null;

            case 601:
                if (!isTargetDevice(scanRecord)) return null;
                // Exactly 28 bytes is the full layout that parseSimplePayload reads without a
                // length check of its own.
                if (adData.length == 28) return parseSimplePayload(deviceBean, adData);
                return null;

            case 2000:
                if (!isTargetDevice(scanRecord)) return null;
                // The whole scan record is passed so that the parser can look up the separate
                // type-22 key field.
                return parseEncryptedPayload(deviceBean, adData, scanRecord);

            default:
                return null;
        }
    }

    /**
     * Uses the first type-2 field, or the first type-3 field if there is none, and accepts only
     * when ByteUtils.bytesToInt of it equals 418. A type-2 field with another value fails without
     * type 3 being checked.
     */
    private static boolean isTargetDevice(byte[] scanRecord) {
        byte[] data;
        if ((data = findFirstAdData(2, scanRecord)) == null) {
            data = findFirstAdData(3, scanRecord);
        }
        return data != null && ByteUtils.bytesToInt(data) == 418;
    }

    // concatenates every advertising field of the given type
    public static byte[] extractAdData(int type, byte[] scanRecord) {
        if (scanRecord == null) return null;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
        List<byte[]> list = new ArrayList<>();
        try {
            // Each structure is a length byte that counts the type plus the content, then a type
            // byte and length-1 content bytes, and a zero length byte ends the walk.
            int len = buffer.get() & 0xFF;
            while (len > 0) {
                int fieldType = buffer.get() & 0xFF;
                byte[] content = new byte[len - 1];
                if (fieldType == type) {
                    buffer.get(content);
                    list.add(content);
                } else {
                    buffer.get(content);
                }
                // The walk ends only on a zero length byte. If the record runs out first, the
                // underflow is caught, fields already collected are dropped and null is returned.
                len = buffer.get() & 0xFF;
            }

            if (list.size() > 0) {
                return ByteUtils.concat(list);
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The layout is a 2-byte manufacturer id, a bond byte, a beacon type that must be 2, an 8-byte
     * id and 16 bytes of info. parse passes exactly 28 bytes, so there is no length check here.
     */
    private static BLEScanDevBean parseSimplePayload(BLEScanDevBean deviceBean, byte[] data) {
        byte[] mfrId = new byte[2];
        byte[] encryptedId = new byte[8];
        byte[] encryptedInfo = new byte[16];

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.get(mfrId);
        boolean isBonded = (buffer.get() >> 7 & 0x01) == 1;
        int beaconType = buffer.get() & 0xFF;
        if (beaconType != 2) return null;

        buffer.get(encryptedId);
        buffer.get(encryptedInfo);

        // The 8-byte id is turned into a key by PacketCodec.digestOrRandom, which then decrypts
        // the 16-byte info, and a blank result rejects the device.
        byte[] mainKey = PacketCodec.digestOrRandom(encryptedId);
        byte[] decodedMac = AesCipher.decrypt(mainKey, mainKey, encryptedInfo);

        if (StringUtils.isBlank(StringUtils.toStringOrNull(decodedMac))) return null;
        if (!isValidKey(encryptedId)) return null;
        deviceBean.setBLEDevBeanInfo(isBonded, beaconType, StringUtils.toStringOrNull(encryptedId),
                encryptedId, StringUtils.toStringOrNull(decodedMac), 100, BleScanTypes.TYPE_SIMPLE);
        return deviceBean;
    }

    // rejects empty keys and keys that are all 0x00 or all 'F'
    private static boolean isValidKey(byte[] key) {
        if (key == null || key.length == 0) return false;
        // Both fill arrays match the key's length, so a key with any one byte different from the
        // fill value passes; {0x00, 0x01}, for example, is valid.
        byte[] zero = new byte[key.length];
        byte[] invalidKey = new byte[key.length];
        Arrays.fill(zero, (byte) 0x00);
        Arrays.fill(invalidKey, (byte) 0x46);
        return !Arrays.equals(key, zero) && !Arrays.equals(key, invalidKey);
    }

    /**
     * For example, the record 02 01 06 03 FF 01 02 00 with type 255 skips the first structure and
     * returns {0x01, 0x02}, without the type byte.
     */
    public static byte[] findFirstAdData(int type, byte[] scanResultRaw) {
        if (scanResultRaw == null) return null;
        ByteBuffer buffer = ByteBuffer.wrap(scanResultRaw);
        try {
            int len = buffer.get() & 0xFF;
            while (len > 0) {
                int fieldType = buffer.get() & 0xFF;
                // A match returns at once, so a record cut off after that field still succeeds.
                // Otherwise, running out of bytes is caught and null is returned.
                byte[] content = new byte[len - 1];
                if (fieldType == type) {
                    buffer.get(content);
                    return content;
                }
                buffer.get(content);
                len = buffer.get() & 0xFF;
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return null;
    }
}
