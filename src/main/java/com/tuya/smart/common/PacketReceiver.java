// Missing from the first commit; written from its implementer (V1PlusDataReceiver): takes
// received BLE frames and gives back the reassembled, decrypted packet.
package com.tuya.smart.common;

/**
 * Takes received frames one at a time through parseDataReceived and supplies handshake bytes
 * through getHandshake.
 */
public interface PacketReceiver {
    byte[] getHandshake();

    byte[] parseDataReceived(byte[] data);
}
