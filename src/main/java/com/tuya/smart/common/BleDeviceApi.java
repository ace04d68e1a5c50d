// Missing from the first commit; written from its callers (BleWriteThread) and implementers
// (BleAbstractController, BaseConnect): the link a BleWriteThread writes its packets to. Each write
// returns whether it was started; its outcome comes back through BleWriteThread.finishWrite.
package com.tuya.smart.common;

import java.util.UUID;

public interface BleDeviceApi {
    boolean writeFrame(UUID service, UUID character, byte[] frame);

    boolean writeFrameNoResponse(UUID service, UUID character, byte[] frame);

    /** Called by the writer before it sends a request; logs the link state and that request. */
    void checkStateLock();
}
