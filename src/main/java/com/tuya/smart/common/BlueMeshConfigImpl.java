// Missing from the first commit; written from its caller (BlueMeshServiceFactory): the mesh
// activation settings, a new object per call. Its interface has no member the in-repo files call.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshConfig;

public class BlueMeshConfigImpl implements ITuyaBlueMeshConfig {
}
