// Missing from the first commit; written from its caller (BlueMeshServiceFactory): a Tuya-mesh device's firmware update. Its
// interface has no member the in-repo files call, so it only keeps the update's settings.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshOtaBuilder;

public class BlueMeshOta implements ITuyaBlueMeshOta {
    private final TuyaBlueMeshOtaBuilder builder;

    public BlueMeshOta(TuyaBlueMeshOtaBuilder builder) {
        this.builder = builder;
    }
}
