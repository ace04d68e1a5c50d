// Stand-in for the Tuya SDK's ISigMeshManager (the SIG-mesh manager; not served by any registry).
// None of its members is called by the in-repo com.tuya files.
package com.tuya.smart.sdk.api.bluemesh;

public interface ISigMeshManager {
}
