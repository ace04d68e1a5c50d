// Missing from the first commit; written from its implementer HardwareManager, which
// registers with DeviceCacheManager2 for the frames devices send on the LAN.
package com.tuya.smart.common;

import com.tuya.sdk.hardware.bean.HResponse;

public interface DevResponseCallback {

    void onDevResponse(HResponse hResponse);
}
