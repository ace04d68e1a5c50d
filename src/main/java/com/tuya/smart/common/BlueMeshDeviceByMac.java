// Missing from the first commit; written from its caller (BlueMeshServiceFactory): a SIG-mesh device by its cloud id. Its
// interface has no member the in-repo files call, so it only keeps the device id.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;

public class BlueMeshDeviceByMac implements ITuyaBlueMeshDevice {
    private final String devId;

    public BlueMeshDeviceByMac(String devId) {
        this.devId = devId;
    }
}
