// Missing from the first commit; written from its only caller (ResponseBuffer): a source that hands out packet
// chunks by id.
package com.tuya.smart.common;

/**
 * Hands out packet chunks by integer id through getChunk, which each subclass implements.
 */
public abstract class PacketSource {
    abstract byte[] getChunk(int id);
}
