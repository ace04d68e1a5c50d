// Stand-in for the Tuya BLE SDK's BLEScanDevBean (not served by any registry): one Tuya BLE device
// seen in a scan, as com.tuya.smart.common.BleScanParser fills it from the advertising data.
package com.tuya.sdk.ble.core.bean;

import android.text.TextUtils;

public class BLEScanDevBean {
    public String deviceName;
    public String address;
    public int rssi;
    public byte[] scanRecord;

    public boolean isBind;
    /** Beacon / protocol version read from the advert. */
    public int version;
    public String devUuId;
    public byte[] encryptKey;
    public String mac;
    public String productId;
    public boolean onlyResetScan;
    public boolean isProductKey;
    public boolean support5G;
    /** 100: BLE only, 200: BLE + Wi-Fi (as TuyaBleManagerImpl reads it). */
    public int category;
    public int deviceType = -1;

    public BLEScanDevBean(String deviceName, String address, int rssi, byte[] scanRecord) {
        this.deviceName = deviceName;
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public void setBLEDevBeanInfo(boolean isBind, int version, String devUuId, byte[] encryptKey, String mac,
                                  String productId, boolean onlyResetScan, boolean isProductKey, int category, int deviceType) {
        setBLEDevBeanInfo(isBind, version, devUuId, encryptKey, mac, category, deviceType);
        this.productId = productId;
        this.onlyResetScan = onlyResetScan;
        this.isProductKey = isProductKey;
    }

    public void setBLEDevBeanInfo(boolean isBind, int version, String devUuId, byte[] encryptKey, String mac,
                                  int category, int deviceType) {
        this.isBind = isBind;
        this.version = version;
        this.devUuId = devUuId;
        this.encryptKey = encryptKey;
        this.mac = mac;
        this.category = category;
        this.deviceType = deviceType;
    }

    public boolean isDevUUIDEquals(BLEScanDevBean other) {
        return other != null && TextUtils.equals(devUuId, other.devUuId);
    }

    public boolean isAddressEquals(BLEScanDevBean other) {
        return other != null && TextUtils.equals(address, other.address);
    }

    /** Takes every field of other (a newer sighting of the same device). */
    public void copyObj(BLEScanDevBean other) {
        deviceName = other.deviceName;
        address = other.address;
        rssi = other.rssi;
        scanRecord = other.scanRecord;
        isBind = other.isBind;
        version = other.version;
        devUuId = other.devUuId;
        encryptKey = other.encryptKey;
        mac = other.mac;
        productId = other.productId;
        onlyResetScan = other.onlyResetScan;
        isProductKey = other.isProductKey;
        support5G = other.support5G;
        category = other.category;
        deviceType = other.deviceType;
    }

    @Override
    public String toString() {
        return "BLEScanDevBean{devUuId='" + devUuId + "', address='" + address + "', name='" + deviceName
                + "', isBind=" + isBind + ", category=" + category + ", deviceType=" + deviceType + "}";
    }
}
