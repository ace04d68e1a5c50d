/*
 * Carries one command for BleWriteThread. A Builder collects the code, payload, length, key,
 * security flag, extra bytes and callback, and build copies them onto a new request. Packets are
 * not produced at build time: when the write thread calls setSequence, all stored fields plus the
 * sequence go to PacketCodec.fragmentPayload, and the result is stored with setPackets.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.sender.XRequest;

public class BleX1Request extends XRequest {

    private int code;


    private byte[] input;

    private int length;

    private byte[] key;
    private int securityFlag;
    private byte[] extra;



    @Override
    public void setSequence(int sequence) {
        super.setSequence(sequence);
        // Building here ties the fragments to the sequence number the write thread assigned;
        // calling setSequence again replaces them with fragments for the new number.
        setPackets(PacketCodec.fragmentPayload(securityFlag, key, extra, sequence, code, input, length));
    }

    /**
     * Fields that are never set stay zero or null, and build copies them as they are.
     */
    public static class Builder {

        private int code;
        private CommandCallback callback;
        private byte[] input;
        private int length;
        private byte[] key;
        private int securityFlag;
        private byte[] extra;

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setCallback(CommandCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setInput(byte[] input) {
            this.input = input;
            return this;
        }

        /**
         * Only copies fields, so one Builder can produce several independent requests with the
         * same content.
         */
        public BleX1Request build() {
            BleX1Request request = new BleX1Request();
            request.code = code;
            request.input = input;
            request.length = this.length;
            request.key = this.key;
            request.securityFlag = this.securityFlag;
            request.extra = this.extra;
            // The request's priority level is not set here.
            request.setCallback(callback);
            return request;
        }

        public Builder setLength(int length) {
            this.length = length;
            return this;
        }

        public Builder setKey(byte[] key) {
            this.key = key;
            return this;
        }

        public Builder setSecurityFlag(int securityFlag) {
            this.securityFlag = securityFlag;
            return this;
        }

        public Builder setExtra(byte[] extra) {
            this.extra = extra;
            return this;
        }
    }

    @Override
    public String toString() {
        // Prints the code both as a number and as its RequestCodeNames name, and the input as hex.
        return "X1Request@" + this.hashCode() +
                "{code=" + code + ", code=" + RequestCodeNames.getName(code) +
                ", securityFlag=" + securityFlag +
                ", input=" + ByteUtils.toHexString(input) +
                '}';
    }
}
