// Stand-in for the Tuya BLE SDK's native library BLEJniLib (not served by any registry), in Java;
// only the members the included com.tuya files call. The device is not rebuilt, so the layouts of the
// packets it builds and parses are the stand-in's own, not the vendor's:
// - a reply, once the PacketReceiver has joined and decrypted it, is its type byte, a length byte and
//   that many payload bytes (the mirror of BleX1Request's code and mode);
// - dps (sent and reported): per dp its id, type and length byte, then the value;
// - replies by type: 0 device info (device and protocol version as two bytes each, 6 bytes random,
//   the rest auth key); 3 and 4 dp reports; 10 extended (subtype byte; subtype 0x85 then a big-endian
//   dp time and dps); 11 OTA 2.0 index (status, big-endian index); 12 OTA start (status, OTA version,
//   big-endian largest packet size); 13 OTA 2.0 file info (status, 16 bytes MD5, big-endian bytes taken
//   and their CRC); 16 OTA 1.0 result (status); any other type one result byte.
// - the OTA 1.0 end packet: big-endian packet count (2 bytes), file length and file CRC (4 bytes each).
// - a request of the V1 controller (BleDeviceController): its code byte, the low byte of the payload
//   length and the payload; encrypted (AES-ECB, zero padded) when the builder is given a key, then cut
//   by BlePacketSplitter with key index 1, else clear with key index 0 (ResponseParser reads the same
//   framing). Codes as the controller's replies are typed: 0 device info, 1 pair, 2 dps, 3 dp report
//   answer, 4 start, 5 login key, 6 command (unbind/reset), 10 extended (subtype first), 11 OTA 2.0
//   offset, 12 OTA request, 13 OTA 2.0 file info, 14 OTA 2.0 data, 15 OTA 2.0 end.
// - madeSessionKey: the MD5 of the first length bytes of the key material.
package com.tuya.ble.jni;

import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.smart.common.BlePacketSplitter;
import com.tuya.smart.common.PacketReceiver;
import com.tuya.smart.common.SecretDecryptor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BLEJniLib {
    private static final BLEJniLib INSTANCE = new BLEJniLib();

    private BLEJniLib() {
    }

    public static BLEJniLib getInstance() {
        return INSTANCE;
    }

    /** The decoded reply once the receiver has all of it, else null (still waiting or unreadable). */
    public Object parseResponse(byte[] data, PacketReceiver receiver) {
        byte[] buffer = receiver.parseDataReceived(data);
        if (buffer == null || buffer.length < 2) {
            return null;
        }
        int type = buffer[0] & 0xFF;
        int length = Math.min(buffer[1] & 0xFF, buffer.length - 2);
        ByteBuffer payload = ByteBuffer.wrap(Arrays.copyOfRange(buffer, 2, 2 + length));
        try {
            switch (type) {
                case 0: {
                    String dv = (payload.get() & 0xFF) + "." + (payload.get() & 0xFF);
                    String pv = (payload.get() & 0xFF) + "." + (payload.get() & 0xFF);
                    byte[] random = new byte[6];
                    payload.get(random);
                    byte[] authKey = new byte[payload.remaining()];
                    payload.get(authKey);
                    return new BLEDevInfoBean(dv, pv, random, authKey);
                }
                case 3:
                case 4:
                    return parseDps(type, payload);
                case 10: {
                    int subType = payload.get() & 0xFF;
                    if (subType == 0x85) {
                        int dpTime = payload.getInt();
                        return new TimeDpResponseBean(type, subType, dpTime, payload.hasRemaining() ? parseDps(type, payload) : null);
                    }
                    return new ExtTypeResponseBean(type, subType);
                }
                case 11: {
                    int status = payload.get() & 0xFF;
                    return new OTA2IndexBean(type, status, payload.getInt());
                }
                case 12: {
                    int status = payload.get() & 0xFF;
                    int version = payload.get() & 0xFF;
                    return new NormalResponseBean(type, status, version, payload.getShort() & 0xFFFF);
                }
                case 13: {
                    OTA2AccessBean bean = new OTA2AccessBean();
                    bean.setType(type);
                    bean.setStatus(payload.get() & 0xFF);
                    byte[] md5 = new byte[16];
                    payload.get(md5);
                    bean.setMd5(md5);
                    bean.setAlreadyIndex(payload.getInt());
                    bean.setAlreadyCrc(payload.getInt());
                    return bean;
                }
                case 16:
                    return new BLEOtaBean(payload.get() & 0xFF);
                default:
                    return new NormalResponseBean(type, payload.hasRemaining() ? payload.get() & 0xFF : -1, 0, 0);
            }
        } catch (RuntimeException e) {
            // too short for its type
            return null;
        }
    }

    private static BLEDpResponseBean parseDps(int type, ByteBuffer payload) {
        BLEDpResponseBean bean = new BLEDpResponseBean();
        bean.setType(type);
        while (payload.remaining() >= 3) {
            int id = payload.get() & 0xFF;
            int dpType = payload.get() & 0xFF;
            byte[] value = new byte[Math.min(payload.get() & 0xFF, payload.remaining())];
            payload.get(value);
            bean.getDpList().add(new BLEDpBean(id, dpType, value));
        }
        return bean;
    }

    /** The dps to send: per dp its id, type, length and the first length bytes of its value. */
    public byte[] buildDpPackage(int[] ids, int[] types, int[] lens, byte[][] datas) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length; i++) {
            out.write(ids[i]);
            out.write(types[i]);
            out.write(lens[i]);
            out.write(datas[i], 0, lens[i]);
        }
        return out.toByteArray();
    }

    /** The OTA 1.0 end packet after the last data packet. */
    public byte[] buildOtaOverPackage(int index, int length, int fileCrc) {
        return ByteBuffer.allocate(10).putShort((short) index).putInt(length).putInt(fileCrc).array();
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) of the first length bytes of an OTA packet. */
    public static int crc4otaPackage(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Derives the 16-byte session key (into out) from the first length bytes of key. */
    public static void madeSessionKey(byte[] key, int length, byte[] out) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(key, length));
            System.arraycopy(digest, 0, out, 0, Math.min(out.length, digest.length));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<RequestPackage> packets(int code, byte[] payload, byte[] key) {
        byte[] body = new byte[payload.length + 2];
        body[0] = (byte) code;
        body[1] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 2, payload.length);
        int keyIndex = 0;
        if (key != null) {
            body = SecretDecryptor.encrypt(body, key);
            keyIndex = 1;
        }
        List<RequestPackage> packages = new ArrayList<>();
        for (byte[] packet : BlePacketSplitter.splitPackets(keyIndex, body, body.length)) {
            packages.add(new RequestPackage(packet));
        }
        return packages;
    }

    private static byte[] text(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    /** The device-info request (one packet). */
    public byte[] buildConfigStartData() {
        return packets(0, new byte[0], null).get(0).getData();
    }

    public List<RequestPackage> buildPairPackages(String uuid, String loginKey, byte[] key) {
        byte[] id = text(uuid);
        byte[] login = text(loginKey);
        byte[] payload = Arrays.copyOf(id, id.length + login.length);
        System.arraycopy(login, 0, payload, id.length, login.length);
        return packets(1, payload, key);
    }

    public List<RequestPackage> buildDpPackages(int[] ids, int[] types, int[] lens, byte[][] datas, byte[] key) {
        return packets(2, buildDpPackage(ids, types, lens, datas), key);
    }

    public List<RequestPackage> buildDpReportResponse() {
        return packets(3, new byte[0], null);
    }

    public List<RequestPackage> buildOtaStartPackages() {
        return packets(4, new byte[0], null);
    }

    public List<RequestPackage> buildLoginKeyPackages(String loginKey) {
        return packets(5, text(loginKey), null);
    }

    public List<RequestPackage> buildCommandPackages() {
        return packets(6, new byte[0], null);
    }

    public List<RequestPackage> buildExpandPackages(int subType, byte[] data) {
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) subType;
        System.arraycopy(data, 0, payload, 1, data.length);
        return packets(10, payload, null);
    }

    public List<RequestPackage> buildOta2OffsetPackages(byte[] data) {
        return packets(11, data, null);
    }

    public List<RequestPackage> buildOtaRequestPackages() {
        return packets(12, new byte[0], null);
    }

    public List<RequestPackage> buildOta2FileInfoPackages(byte[] data, int length) {
        return packets(13, Arrays.copyOf(data, length), null);
    }

    public List<RequestPackage> buildOta2DataPackages(byte[] data) {
        return packets(14, data, null);
    }

    public List<RequestPackage> buildOta2EndPackages() {
        return packets(15, new byte[0], null);
    }
}
