// Stand-in for the Tuya SDK's ITuyaSigMeshClient (the SIG-mesh client; not served by any registry).
// None of its members is called by the in-repo com.tuya files.
package com.tuya.smart.android.blemesh.api;

public interface ITuyaSigMeshClient {
}
