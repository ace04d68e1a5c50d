// Missing from the first commit; written from its caller (BlueMeshServiceFactory): a Tuya-mesh device by its cloud id. Its
// interface has no member the in-repo files call, so it only keeps the device id.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;

public class BlueMeshDevice implements ITuyaBlueMeshDevice {
    private final String devId;

    public BlueMeshDevice(String devId) {
        this.devId = devId;
    }
}
