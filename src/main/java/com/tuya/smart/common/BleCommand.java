// Missing from the first commit; written from its callers (BleController, BaseConnect,
// WifiV2Controller): one command of the secured BLE protocol. Like BleX1Request, its packets depend
// on the sequence the writer assigns, so they are built in setSequence: the frame from
// PacketCodec.buildPacket (sequence, sn, code, length-prefixed data, CRC), encrypted with the key by
// PacketCodec.encryptPayload (encryptType 0 is clear text), then cut by BlePacketSplitter. The
// version nibble in the first fragment is the stand-in's own value (0), not the vendor's.
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.exception.BleWriteException;
import com.tuya.sdk.ble.core.sender.XRequest;

public class BleCommand extends XRequest {

    /**
     * Fields are filled only through the Builder and are read each time a sequence is assigned.
     */
    private int sn;
    private int code;
    private byte[] data;
    private int length;
    private byte[] key;
    private int encryptType;
    /** IV of the encryption (BaseConnect's server random); null gives a random one. */
    private byte[] secret;
    /** How many more times a failed write is tried (WifiV2Controller's setRetry). */
    private int retry;

    /**
     * The frame includes the sequence, so packets are built here rather than in build; a command
     * put back on the queue gets a new sequence and therefore new packets.
     */
    @Override
    public void setSequence(int sequence) {
        super.setSequence(sequence);
        byte[] frame = PacketCodec.buildPacket(sequence, sn, code, data, length);
        byte[] payload = PacketCodec.encryptPayload(key, encryptType, secret, frame);
        // The new packets replace any from an earlier sequence, so a command put back on the queue
        // never resends its old frame.
        setPackets(BlePacketSplitter.splitPackets(0, payload, payload.length));
    }

    /**
     * A write that failed while the link stayed up (BleWriteException) goes back on the queue of
     * the writer that ran it, with a new sequence, while tries remain; other failures end it.
     */
    @Override
    public void onFailure(Exception e) {
        // A retry needs all three: tries left, a write error, and a BleWriteThread running the
        // request. With retry 2, the command is written at most three times in all.
        if (retry > 0 && e instanceof BleWriteException && Thread.currentThread() instanceof BleWriteThread) {
            // The count drops before the command is put back on the queue, so a command can never
            // be requeued more often than setRetry allowed.
            retry--;
            ((BleWriteThread) Thread.currentThread()).addRequest(this);
        } else {
            super.onFailure(e);
        }
    }

    /**
     * Every setter changes the same BleCommand instance, and build returns that instance, so a
     * builder must not be reused for a second command.
     */
    public static class Builder {
        private final BleCommand command = new BleCommand();

        public Builder setSn(int sn) {
            command.sn = sn;
            return this;
        }

        public Builder setCode(int code) {
            command.code = code;
            return this;
        }

        public Builder setData(byte[] data) {
            command.data = data;
            return this;
        }

        public Builder setLength(int length) {
            command.length = length;
            return this;
        }

        public Builder setKey(byte[] key) {
            command.key = key;
            return this;
        }

        public Builder setEncryptType(int encryptType) {
            command.encryptType = encryptType;
            return this;
        }

        public Builder setSecret(byte[] secret) {
            command.secret = secret;
            return this;
        }

        public Builder setRetry(int retry) {
            command.retry = retry;
            return this;
        }

        public Builder setCallback(CommandCallback callback) {
            command.setCallback(callback);
            return this;
        }

        // BleController names the same builder steps without the "set" prefix (secretKey for the key,
        // random for the secret):
        public Builder sn(int sn) {
            return setSn(sn);
        }

        public Builder code(int code) {
            return setCode(code);
        }

        public Builder data(byte[] data) {
            return setData(data);
        }

        public Builder length(int length) {
            return setLength(length);
        }

        public Builder secretKey(byte[] key) {
            return setKey(key);
        }

        public Builder encryptType(int encryptType) {
            return setEncryptType(encryptType);
        }

        public Builder random(byte[] random) {
            return setSecret(random);
        }

        public Builder callback(CommandCallback callback) {
            return setCallback(callback);
        }

        /**
         * Nothing is checked: fields that were never set keep 0 or null.
         */
        public BleCommand build() {
            return command;
        }
    }
}
