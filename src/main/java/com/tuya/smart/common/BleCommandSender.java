/*
 * Prepares command payloads for a BLE device and writes them out, reporting the outcome through a
 * Callback. sendEncoded first reframes the bytes with encodeFrames, which inserts flag header
 * bytes at mtu-sized steps, then hands the bean to sendSplit. sendSplit cuts the data into chunks
 * no larger than BleConfigManager's max packet size and writes each one with writeNoResponse or
 * send, chosen by the bean's type. The three build methods fill a fresh CommandBean with an
 * address, data, type and one of three service and characteristic pairs from BleUuids.
 */
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Splits and sends BLE command frames with MTU-aware packet fragmentation.
 */
public class BleCommandSender extends ActionCallbacks {

    /**
     * The bean's data is overwritten in place, so the caller's CommandBean afterwards holds the
     * framed bytes rather than the original payload.
     */
    protected void sendEncoded(CommandBean commandBean, int mtu, final Callback callback) {
        commandBean.data = encodeFrames(mtu, commandBean.data);
        sendSplit(commandBean, callback);
    }

    protected void sendSplit(CommandBean command, final Callback callback) {
        // Used only when the data fits in one chunk; a result code of 0 counts as success and any
        // other code is reported as "11005" with the code in the message.
        BleWriteResponse writeResponse = new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onFailure("11005", "sendPdu fail " + code);
                }
            }
        };
        byte[] packet = command.data;
        int maxPayload = BleConfigManager.getInstance().getMaxPacketSize();
        // Ceiling division, for example 45 bytes with maxPayload 20 gives 64 / 20 = 3 chunks of
        // 20, 20 and 5 bytes.
        int packetCount = (packet.length + maxPayload - 1) / maxPayload;
        // With more than one chunk, success is reported once every chunk's write has succeeded,
        // and failure is reported on the first failed write.
        if (packetCount > 1) {
            final int total = packetCount;
            // done counts successful chunk writes; one failed chunk keeps it below total, so
            // onSuccess is then never called.
            final AtomicInteger done = new AtomicInteger();
            // getAndSet lets only the first failing chunk call onFailure, even if several chunks
            // fail.
            final AtomicBoolean failed = new AtomicBoolean();
            BleWriteResponse chunkResponse = new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code == 0) {
                        if (done.incrementAndGet() == total && callback != null) callback.onSuccess();
                    } else if (!failed.getAndSet(true) && callback != null) {
                        callback.onFailure("11005", "sendPdu fail " + code);
                    }
                }
            };
            int offset = 0;
            byte[] tempArray;

            for (int i = 0; i < packetCount; i++) {
                int remaining = packet.length - offset;
                // Only the last chunk can be shorter than maxPayload.
                tempArray = new byte[Math.min(remaining, maxPayload)];
                System.arraycopy(packet, offset, tempArray, 0, tempArray.length);
                offset += tempArray.length;

                // Each chunk gets its own bean carrying the original address, service,
                // characteristic and write type.
                CommandBean newCmd = new CommandBean();
                newCmd.data = tempArray;
                newCmd.characteristicUUID = command.characteristicUUID;
                newCmd.macAddress = command.macAddress;
                newCmd.serviceUUID = command.serviceUUID;
                newCmd.type = command.type;

                if (newCmd.type == CommandBean.CommandType.WRITE_NO_RESPONSE) {
                    writeNoResponse(newCmd, chunkResponse);
                } else {
                    send(newCmd, chunkResponse);
                }
            }
        } else {
            // Also reached for empty data, where packetCount is 0, so the command is written once
            // as is.
            if (command.type == CommandBean.CommandType.WRITE_NO_RESPONSE) {
                writeNoResponse(command, writeResponse);
            } else {
                send(command, writeResponse);
            }
        }
    }

    protected byte[] encodeFrames(int mtu, byte[] packet) {
        // For example, 45 bytes with mtu 20 gives 1 + 43 / 19 = 3 frames, and result grows by 2
        // header bytes to 47.
        int frameCount = packet.length <= mtu ? 1 : 1 + (packet.length - 2) / (mtu - 1);
        // Read before the frame count is checked, so an empty packet throws
        // ArrayIndexOutOfBoundsException; the flags below are ORed into this byte's top two bits.
        byte seqByte = packet[0];
        if (frameCount > 1) {
            int offset = 0;
            byte[] result = new byte[packet.length + frameCount - 1];
            int destPos = 0;

            for (int i = 0; i < frameCount; i++) {
                int len;
                if (i == 0) {
                    len = Math.min(packet.length - offset, mtu);
                    System.arraycopy(packet, offset, result, destPos, len);
                    // The first frame keeps the packet's own first byte as its header, marked with
                    // 0x40.
                    result[0] = (byte) (seqByte | 0x40);
                } else if (i == frameCount - 1) {
                    len = Math.min(packet.length - offset, mtu);
                    result[destPos] = (byte) (seqByte | 0xC0);
                    System.arraycopy(packet, offset, result, destPos + 1, len);
                } else {
                    len = Math.min(packet.length - offset, mtu - 1);
                    // Middle frames get a new header byte marked 0x80 and carry mtu - 1 payload
                    // bytes, while the last frame is marked 0xC0.
                    result[destPos] = (byte) (seqByte | 0x80);
                    System.arraycopy(packet, offset, result, destPos + 1, len);
                }
                offset += len;
                // Each frame takes mtu slots; in the 45-byte example the headers sit at result[0],
                // result[20] and result[40], and the last 6 bytes fill result[41..46].
                destPos += mtu;
            }
            return result;
        } else {
            return packet;
        }
    }

    /**
     * The three builders differ only in the service and characteristic UUID pair they set.
     */
    public CommandBean buildCommand(String address, byte[] data, CommandBean.CommandType type) {
        CommandBean commandBean = CommandBean.newInstance();
        commandBean.type = type;
        commandBean.serviceUUID = BleUuids.primaryService;
        commandBean.macAddress = address;
        commandBean.characteristicUUID = BleUuids.primaryCharacteristic;
        commandBean.data = data;
        return commandBean;
    }

    public CommandBean buildSecondaryCommand(String address, byte[] data, CommandBean.CommandType type) {
        CommandBean commandBean = CommandBean.newInstance();
        commandBean.type = type;
        commandBean.serviceUUID = BleUuids.secondaryService;
        commandBean.macAddress = address;
        commandBean.characteristicUUID = BleUuids.secondaryCharacteristic;
        commandBean.data = data;
        return commandBean;
    }

    public CommandBean buildTertiaryCommand(String address, byte[] data, CommandBean.CommandType type) {
        CommandBean commandBean = CommandBean.newInstance();
        commandBean.type = type;
        commandBean.serviceUUID = BleUuids.tertiaryService;
        commandBean.macAddress = address;
        commandBean.characteristicUUID = BleUuids.tertiaryCharacteristic;
        commandBean.data = data;
        return commandBean;
    }
}
