// Stand-in for the Tuya mesh SDK's MeshClientStatusEnum (the mesh client's link state; not served
// by any registry). The constants are the stand-in's own.
package com.tuya.smart.android.blemesh.bean;

public enum MeshClientStatusEnum {
    DISCONNECTED, CONNECTING, CONNECTED, CONNECT_FAILURE, CLOSED
}
