// Stand-in for the vendor mesh stack's SigMeshDeviceParser (not served by any registry), written from
// BlueMeshSearcher: a SIG-mesh node from its advert and the service data it gave under the searched
// service UUID (kept as found; its layout is not taken apart here).
package com.tuya.smart.common;

import android.bluetooth.BluetoothDevice;

import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public final class SigMeshDeviceParser {
    private SigMeshDeviceParser() {
    }

    public static SigMeshSearchDeviceBean parse(BluetoothDevice device, byte[] scanRecord, byte[] serviceData, int rssi) {
        SigMeshSearchDeviceBean bean = new SigMeshSearchDeviceBean();
        bean.setDevice(device);
        bean.setScanRecord(scanRecord);
        bean.setMacAdress(device.getAddress());
        bean.setServiceData(serviceData);
        return bean;
    }
}
