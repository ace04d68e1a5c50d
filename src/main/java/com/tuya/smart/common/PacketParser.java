// Missing from the first commit; written from its callers (BaseConnect, BleController): turns the
// notified frames of one device reply back into a Ret, the inverse of BleCommand's packets.
// Fragments as BlePacketSplitter cuts them; the reassembled payload is a type byte, then (type not
// 0) a 16-byte IV and the AES-CBC text under the controller's key of that type (getSecretKey(type)),
// else the clear frame; the frame is PacketCodec.buildPacket's: sequence, sn, code, length, data,
// CRC-16. Each function code has its reply bean; codes with none give a plain Reps.
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.OTAOffsetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAResultRep;
import com.tuya.sdk.ble.core.packet.bean.OTASendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAStartRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Reps;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiConfigResultRep;
import com.tuya.smart.android.common.utils.L;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Keeps state between calls: the bytes received so far, the expected total length, and the last
 * fragment index. One parser must therefore be fed the fragments of one reply in order.
 */
public class PacketParser {
    private static final String TAG = "PacketParser";
    private static final int IV_LENGTH = 16;
    /**
     * The header holds a 4-byte sequence, a 4-byte sn, a 2-byte code and a 2-byte length. The data
     * and a 2-byte CRC follow it.
     */
    private static final int FRAME_HEADER = 12;

    private final BleControllerApi keys;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * -1 means no reply is in progress. Only a fragment with index 0 can start one.
     */
    private int totalLength = -1;
    private int lastIndex = -1;

    public PacketParser(BleControllerApi keys) {
        this.keys = keys;
    }

    /** The reply once its last fragment is in; null while waiting or when it cannot be read. */
    public Ret parse(byte[] fragment) {
        if (fragment == null || fragment.length == 0) {
            return null;
        }
        // A one-element array, so each varint read can move the shared offset forward for the next
        // read.
        int[] pos = {0};
        int index = ResponseParser.readVarint(fragment, pos);
        // Index 0 starts a new reply. It reads the total length, skips one byte, and throws away
        // any bytes left over from an unfinished reply.
        if (index == 0) {
            totalLength = ResponseParser.readVarint(fragment, pos);
            pos[0]++; // version nibble
            received.reset();
        } else if (totalLength < 0 || index != lastIndex + 1) {
            L.e(TAG, "parse: fragment " + index + " out of order after " + lastIndex);
            totalLength = -1;
            return null;
        }
        lastIndex = index;
        if (pos[0] < fragment.length) {
            received.write(fragment, pos[0], fragment.length - pos[0]);
        }
        // Example: a 20-byte first fragment [0, 20, v, ...] leaves 17 bytes after the three header
        // bytes. 17 < 20 gives null. A next fragment [1, three bytes] brings the total to 20 and
        // the reply completes.
        if (received.size() < totalLength) {
            return null;
        }
        // Cuts the payload to the announced length so that surplus trailing bytes are ignored.
        // Resetting totalLength makes the next fragment begin a new reply.
        byte[] payload = Arrays.copyOf(received.toByteArray(), totalLength);
        totalLength = -1;
        byte[] frame = open(payload);
        // 14 bytes is the least a frame can be: the 12-byte header and the CRC, with no data.
        if (frame == null || frame.length < FRAME_HEADER + 2) {
            L.e(TAG, "parse: cannot open " + ByteUtils.toHexString(payload));
            return null;
        }
        // ByteBuffer reads big-endian by default. Masking with 0xFFFF keeps the code and length
        // unsigned, so a code of 32769 is not read as negative.
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        buffer.getInt(); // sequence
        int sn = buffer.getInt();
        int code = buffer.getShort() & 0xFFFF;
        int length = buffer.getShort() & 0xFFFF;
        // Example: with length 5, the data is frame[12..17) and the CRC is frame[17..19), so the
        // frame needs at least 19 bytes. The CRC covers the header and the data.
        if (frame.length < FRAME_HEADER + length + 2
                || !Arrays.equals(ChecksumUtil.crc16(Arrays.copyOf(frame, FRAME_HEADER + length)),
                Arrays.copyOfRange(frame, FRAME_HEADER + length, FRAME_HEADER + length + 2))) {
            L.e(TAG, "parse: bad frame " + ByteUtils.toHexString(frame));
            return null;
        }
        // Bytes after the CRC are never read. The reply bean parses only the data bytes, and the
        // Ret also carries the code and sn.
        Reps reps = newReps(code);
        reps.parse(Arrays.copyOfRange(frame, FRAME_HEADER, FRAME_HEADER + length));
        return new Ret(code, sn, reps);
    }

    private byte[] open(byte[] payload) {
        if (payload.length == 0) {
            return null;
        }
        // Type 0 means no encryption. Any other type picks the controller's key for that type.
        int type = payload[0];
        if (type == 0) {
            return Arrays.copyOfRange(payload, 1, payload.length);
        }
        byte[] key = keys.getSecretKey(type);
        // A missing key, or a payload too short to hold the type byte and the 16-byte IV, cannot
        // be opened. The caller logs this and returns null.
        if (key == null || payload.length < 1 + IV_LENGTH) {
            return null;
        }
        return AesCipher.decrypt(key, Arrays.copyOfRange(payload, 1, 1 + IV_LENGTH), Arrays.copyOfRange(payload, 1 + IV_LENGTH, payload.length));
    }

    /**
     * Maps each function code to a fresh reply bean. An unknown code still gives a plain Reps, so
     * the data is parsed instead of being rejected.
     */
    private static Reps newReps(int code) {
        switch (code) {
            case 0:
                return new DeviceInfoRep();
            case 1:
                return new PairRep();
            case 2:
                return new DpsSendRep();
            case 3:
                return new DeviceStatusSendRep();
            case 5:
                return new UnbindRep();
            case 6:
                return new ResetRep();
            case 33:
                return new SendWiFiInfoRep();
            case 34:
                return new WiFiConfigResultRep();
            case 32769:
                return new DpsReportRep();
            case 32771:
                return new TimeDpsReportRep();
            case 12:
                return new OTAStartRep();
            case 13:
                return new OTAFileRep();
            case 14:
                return new OTAOffsetRep();
            case 15:
                return new OTASendRep();
            case 16:
                return new OTAResultRep();
            case 32785:
                return new Time1ReqRep();
            case 32786:
                return new Time2ReqRep();
            default:
                return new Reps();
        }
    }
}
