// Missing from the first commit; written from its caller HardwareManager: gets the frames of other
// types than status, query and heartbeat (decrypted for protocol 3.3 and up).
package com.tuya.smart.common;

/**
 * Receives one device frame at a time as device id, frame type, success flag and frame bytes.
 */
public interface RawDataListener {

    void onRawData(String devId, int type, boolean success, byte[] data);
}
