// Missing from the first commit; written from its implementer HardwareManager, which
// registers with DeviceCacheManager2 to hear the events of LAN control (code, device, error code
// and an extended code, -1 for none).
package com.tuya.smart.common;

public interface LocalControlApi {

    /**
     * One method receives every LAN event of every device, so the implementer must branch on code
     * and use devId to find the device.
     */
    void onLanEvent(int code, String devId, int errorCode, int extendCode);
}
