// Stand-in for the Tuya mesh SDK's SigMeshSearchDeviceBean (a SIG-mesh node found by a scan; not
// served by any registry). Members are added as included files call them.
package com.tuya.smart.android.blemesh.bean;

public class SigMeshSearchDeviceBean extends SearchDeviceBean {
}
