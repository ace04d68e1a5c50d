// Missing from the first commit; written from its caller HardwareManager: decides whether a packet
// (a key and sequence, optionally with a CRC sequence) is accepted.
package com.tuya.smart.common;

public interface PacketCallback {

    /**
     * Two forms: one also checks a CRC sequence, the other checks only key and sequence. true
     * means the packet is accepted.
     */
    boolean validate(String key, int sequence, int crcSeq);

    boolean validate(String key, int sequence);
}
