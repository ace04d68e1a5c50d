/*
 * Splits a payload into frames of at most PACKET_SIZE bytes, each starting with its index as a
 * base-128 varint. The first frame also carries the total length as a varint and a sequence byte,
 * and the private encoder builds both varint fields.
 */
package com.tuya.smart.common;

import java.util.ArrayList;
import java.util.List;

public class BlePacketSplitter {

    public static final int PACKET_SIZE = 20;

    /**
     * Emits seven bits per byte, lowest group first, and sets the top bit while more groups
     * follow; 300 gives 0xAC then 0x02.
     */
    private static byte[] encodeVarint(int value) {
        byte[] result = new byte[0];
        do {
            int b = value % 128;
            value = value / 128;
            if (value > 0) {
                b |= 0x80;
            }
            result = ByteUtils.concat(result, new byte[]{(byte) b});
        } while (value > 0);
        return result;
    }

    /**
     * maxLength caps how many bytes of data are sent; data is cut to min(length, maxLength).
     */
    public static byte[][] splitPackets(int seqNum, byte[] data, int maxLength) {
        // A null payload or a negative maxLength yields an empty array rather than any frames.
        if (data == null || maxLength < 0) return new byte[0][];
        int len = data.length > maxLength ? maxLength : data.length;
        data = ByteUtils.slice(data, 0, len);

        List<byte[]> packets = new ArrayList<>();
        int offset = 0;

        int index = 0;
        // The do-while emits one header-only frame even when len is 0.
        do {
            byte[] header = new byte[0];

            // 编码 index
            byte[] indexBytes = encodeVarint(index);
            header = ByteUtils.concat(header, indexBytes);

            if (index == 0) {
                byte[] lengthBytes = encodeVarint(len);  // 数据总长度
                header = ByteUtils.concat(header, lengthBytes);
                // Only the low four bits of seqNum survive, and they sit in the high nibble.
                header = ByteUtils.concat(header, new byte[]{(byte) (seqNum << 4)});
            }

            // With len 50 the first header is 3 bytes, so the frames carry 17, 19 and 14 bytes.
            int payloadLength = PACKET_SIZE - header.length;
            byte[] packetData = ByteUtils.slice(data, offset, payloadLength);
            byte[] packet = ByteUtils.concat(header, packetData);
            packets.add(packet);

            offset += packetData.length;
            index++;
        } while (offset < len);

        return ByteUtils.toArray2D(packets);
    }
}
