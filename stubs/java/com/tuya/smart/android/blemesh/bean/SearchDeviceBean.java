// Stand-in for the Tuya mesh SDK's SearchDeviceBean (a mesh node found by a scan; not served by
// any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.blemesh.bean;

import android.bluetooth.BluetoothDevice;

public class SearchDeviceBean {
    private BluetoothDevice device;
    private byte[] scanRecord;
    private String macAdress;
    private String meshName;
    private int meshAddress;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public String getMeshName() {
        return meshName;
    }

    public void setMeshName(String meshName) {
        this.meshName = meshName;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }
}
