// Stand-in for the Tuya SDK's IMeshStatusListener (hears the meshes' link state; not served by any
// registry). None of its members is called by the in-repo com.tuya files.
package com.tuya.smart.sdk.api.bluemesh;

public interface IMeshStatusListener {
}
