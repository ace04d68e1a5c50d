// Stand-in for the Tuya SDK's ITuyaBlueMeshOta (a mesh device's firmware update; not served by any
// registry). None of its members is called by the in-repo com.tuya files.
package com.tuya.smart.android.blemesh.api;

public interface ITuyaBlueMeshOta {
}
