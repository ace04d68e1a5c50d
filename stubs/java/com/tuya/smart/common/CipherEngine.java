// Stand-in for the vendor's SIG-mesh cipher engine (the SDK's mesh network and transport layers;
// not served by any registry), written from its callers (MeshRequest/MeshCommand, CipherBase and
// AbstractCipherSession, SigMeshBatchActivator). Its PDU layout and cipher (AES-GCM) are the
// stand-in's own, not the vendor's or the mesh profile's; its peers are other stand-ins.
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherEngine {
    /** First byte of a network PDU (SigMeshBatchActivator parses only PDUs starting with 0x00). */
    static final byte NETWORK_PDU = 0x00;
    /** type, ctl|akf|aid, src(2), seq(3), dst(2); then AES-GCM of opcode(3) + parameters. */
    private static final int HEADER = 9;
    private static final int TAG_BITS = 128;

    private volatile byte[] appKey;
    private volatile byte[] deviceKey;
    private volatile byte[] localAddress = {0, 1};
    private volatile MeshSendCallback callback;
    private final AtomicInteger sequence = new AtomicInteger();
    private final AtomicInteger requestIds = new AtomicInteger();
    private final Map<Integer, byte[]> pdus = new ConcurrentHashMap<>();

    /** Sets the keys and this node's own address (BleConfigManager.initMeshNode). */
    void init(byte[] appKey, byte[] deviceKey, byte[] localAddress, MeshSendCallback callback) {
        this.appKey = appKey;
        this.deviceKey = deviceKey;
        if (localAddress != null && localAddress.length == 2) {
            this.localAddress = localAddress.clone();
        }
        this.callback = callback;
    }

    /**
     * Encrypts opcode and payload for dst into a network PDU, with the application key (akf 1,
     * aid from CommandEncoder) or else the device key. Returns the id under which takePdu hands the
     * PDU out, or -1 when it can't be encrypted.
     */
    public int send(int timeout, byte[] deviceKey, byte[] dst, byte[] appKey, int akf, byte[] aid, int seq,
                    int opCode, byte[] payload) {
        byte[] key = akf == 1 ? appKey : (deviceKey != null ? deviceKey : this.deviceKey);
        if (key == null || dst == null || dst.length != 2) {
            return -1;
        }
        int header = (akf & 1) << 6 | (aid != null && aid.length > 0 ? aid[0] & 0x3F : 0);
        int s = seq > 0 ? seq : sequence.incrementAndGet();
        byte[] plain = ByteBuffer.allocate(3 + (payload == null ? 0 : payload.length))
                .put((byte) (opCode >> 16)).put((byte) (opCode >> 8)).put((byte) opCode)
                .put(payload == null ? new byte[0] : payload).array();
        byte[] pdu = seal(key, header, localAddress, s, dst, plain);
        if (pdu == null) {
            return -1;
        }
        MeshSendCallback cb = callback;
        if (cb != null) {
            byte[] handled = cb.handlePdu(pdu);
            if (handled != null) {
                pdu = handled;
            }
        }
        int id = requestIds.incrementAndGet();
        pdus.put(id, pdu);
        return id;
    }

    /** The PDU send built under this id (once), or null. */
    public byte[] takePdu(int requestId) {
        return pdus.remove(requestId);
    }

    /**
     * AES-GCM of data (less offset bytes, plus paddingLength zero bytes) under the first keyLength
     * bytes of key, nonce from iv, extra as associated data; null when it can't be done.
     */
    public byte[] execute(byte[] key, byte[] data, byte[] iv, int paddingLength, int offset, int flags,
                          int keyLength, byte[] extra) {
        if (key == null || data == null || iv == null || offset > data.length) {
            return null;
        }
        try {
            byte[] k = keyLength > 0 && keyLength < key.length ? Arrays.copyOf(key, keyLength) : key;
            byte[] in = Arrays.copyOf(Arrays.copyOfRange(data, offset, data.length), data.length - offset + paddingLength);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(TAG_BITS, Arrays.copyOf(iv, 12)));
            if (extra != null) {
                cipher.updateAAD(extra);
            }
            return cipher.doFinal(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a network PDU from a node: an access message (application key when akf is set, else
     * the device key) or a control message, which also goes to the callback.
     */
    public Message parseNotification(byte[] pdu) throws ExtendedInvalidCipherTextException {
        if (pdu == null || pdu.length < HEADER + 3 + TAG_BITS / 8 || pdu[0] != NETWORK_PDU) {
            throw new ExtendedInvalidCipherTextException("short or unknown PDU", null, "NetworkLayer");
        }
        int header = pdu[1] & 0xFF;
        boolean control = (header & 0x80) != 0;
        int akf = header >> 6 & 1;
        byte[] key = akf == 1 ? appKey : deviceKey;
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce(pdu)));
            cipher.updateAAD(pdu, 0, HEADER);
            plain = cipher.doFinal(pdu, HEADER, pdu.length - HEADER);
        } catch (Exception e) {
            throw new ExtendedInvalidCipherTextException(e.getMessage(), e, akf == 1 ? "AccessLayer" : "UpperTransportLayer");
        }
        int opCode = (plain[0] & 0xFF) << 16 | (plain[1] & 0xFF) << 8 | (plain[2] & 0xFF);
        byte[] parameters = Arrays.copyOfRange(plain, 3, plain.length);
        if (control) {
            ControlMessage message = new ControlMessage();
            message.setOpCode(opCode);
            message.setParameters(parameters);
            MeshSendCallback cb = callback;
            if (cb != null) {
                cb.onControlMessage(message);
            }
            return message;
        }
        AccessMessage message = new AccessMessage();
        message.setOpCode(opCode);
        message.setAkf(akf);
        message.setAid(header & 0x3F);
        message.setSrc(Arrays.copyOfRange(pdu, 2, 4));
        message.setDst(Arrays.copyOfRange(pdu, 7, 9));
        message.setParameters(parameters);
        return message;
    }

    private static byte[] seal(byte[] key, int header, byte[] src, int seq, byte[] dst, byte[] plain) {
        byte[] pdu = new byte[HEADER];
        pdu[0] = NETWORK_PDU;
        pdu[1] = (byte) header;
        pdu[2] = src[0];
        pdu[3] = src[1];
        pdu[4] = (byte) (seq >> 16);
        pdu[5] = (byte) (seq >> 8);
        pdu[6] = (byte) seq;
        pdu[7] = dst[0];
        pdu[8] = dst[1];
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce(pdu)));
            cipher.updateAAD(pdu, 0, HEADER);
            return ByteUtils.concat(pdu, cipher.doFinal(plain));
        } catch (Exception e) {
            return null;
        }
    }

    /** The 12-byte nonce: header bytes 1..8 (ctl/akf/aid, src, seq, dst), zero padded. */
    private static byte[] nonce(byte[] pdu) {
        return Arrays.copyOf(Arrays.copyOfRange(pdu, 1, HEADER), 12);
    }
}
