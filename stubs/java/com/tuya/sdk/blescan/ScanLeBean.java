// Stand-in for the Tuya BLE scan library's ScanLeBean (not served by any registry): one advert seen
// by the scanner; a request's filter may leave its parse result in parseObject.
package com.tuya.sdk.blescan;

import android.bluetooth.BluetoothDevice;

public class ScanLeBean {
    public BluetoothDevice device;
    public String name;
    public String address;
    public int rssi;
    public byte[] scanRecord;
    public Object parseObject;

    public ScanLeBean(BluetoothDevice device, String name, String address, int rssi, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
