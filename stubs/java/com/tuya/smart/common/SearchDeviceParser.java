// Stand-in for the vendor mesh stack's SearchDeviceParser (not served by any registry), written from
// BlueMeshSearcher: a Tuya-mesh node from its advert. The advert layout is the stand-in's own, not
// the vendor's: the local name (AD 0x09 or 0x08) is the mesh name, and manufacturer data (AD 0xFF)
// holds a 2-byte company id and then the node's 2-byte mesh address, high byte first.
package com.tuya.smart.common;

import android.bluetooth.BluetoothDevice;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.nio.charset.StandardCharsets;

public final class SearchDeviceParser {
    private SearchDeviceParser() {
    }

    /** Null when the advert names no mesh. */
    public static SearchDeviceBean parse(BluetoothDevice device, byte[] scanRecord, int rssi) {
        if (device == null || scanRecord == null) {
            return null;
        }
        String meshName = null;
        int meshAddress = -1;
        for (int i = 0; i < scanRecord.length; ) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x09 || (type == 0x08 && meshName == null)) {
                meshName = new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8);
            } else if (type == 0xFF && length >= 5) {
                meshAddress = (scanRecord[i + 4] & 0xFF) << 8 | (scanRecord[i + 5] & 0xFF);
            }
            i += length + 1;
        }
        if (meshName == null) {
            return null;
        }
        SearchDeviceBean bean = new SearchDeviceBean();
        bean.setDevice(device);
        bean.setScanRecord(scanRecord);
        bean.setMacAdress(device.getAddress());
        bean.setMeshName(meshName);
        bean.setMeshAddress(meshAddress);
        return bean;
    }
}
