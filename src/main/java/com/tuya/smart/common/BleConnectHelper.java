/*
 * Builds TargetDeviceBean connection targets from DeviceBean records and decides whether a device
 * should be connected over BLE. Both builders copy the same identity fields and cut the local key
 * to its first six characters. The direct variant also fills in address and device type from a
 * "deviceType#address" string that DataKV stores under the device uuid. isConnectable rejects
 * null, non-Bluetooth and online Wi-Fi-capable devices.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

public class BleConnectHelper {
    private static final String LOG_TAG = "tyble_CMHelper";

    /**
     * isForce picks FORCE or NORMAL as the connection level; no address or device type is set
     * here, unlike in buildDirectTargetDevice.
     */
    public static TargetDeviceBean buildTargetDevice(DeviceBean device, boolean isForce) {
        TargetDeviceBean bean = new TargetDeviceBean();

        bean.deviceName = device.getName();
        bean.devId = device.devId;
        String localKey = truncateLocalKey(device);
        bean.localKey = localKey;
        bean.productId = device.productId;
        bean.uuid = device.uuid;
        bean.level = isForce ? BleConnectBuilder.Level.FORCE : BleConnectBuilder.Level.NORMAL;
        return bean;
    }

    public static TargetDeviceBean buildNormalTargetDevice(DeviceBean device) {
        return buildTargetDevice(device, false);
    }

    /**
     * Marks the target as direct and leaves level unset; when nothing is cached for the uuid, the
     * address is null and deviceType is -1.
     */
    public static TargetDeviceBean buildDirectTargetDevice(DeviceBean device) {
        TargetDeviceBean bean = new TargetDeviceBean();
        bean.deviceName = device.getName();
        bean.devId = device.devId;
        String localKey = truncateLocalKey(device);
        bean.localKey = localKey;
        bean.productId = device.productId;
        bean.uuid = device.uuid;

        CachedDeviceInfo info = readCachedDevice(bean.uuid);
        bean.address = info.address;
        bean.deviceType = info.deviceType;
        bean.isDirectly = true;
        return bean;
    }

    /**
     * Keys of six or more characters are cut to their first six, so "abcdefgh" becomes "abcdef".
     * Shorter keys and a null key are returned unchanged, and a null device gives an empty string.
     */
    private static String truncateLocalKey(DeviceBean device) {
        if(device == null){
            return  "";
        }

        String localKey = device.localKey;
        if (localKey != null && localKey.length() >= 6) {
            localKey = localKey.substring(0, 6);
        }
        return localKey;
    }

    public static class CachedDeviceInfo {
        public int deviceType;
        public String address;

        public CachedDeviceInfo(int deviceType,String address) {
            this.address = address;
            this.deviceType = deviceType;
        }
    }

    /**
     * A stored value that does not split into exactly two parts, or whose first part is not an
     * integer, yields the defaults -1 and null; "3#AA:BB" gives type 3 and address "AA:BB".
     */
    public static CachedDeviceInfo readCachedDevice(String uuid) {
        String finalS = DataKV.INSTANCE.getV(uuid, "");
        int deviceType = -1;
        String address = null;
        if (!TextUtils.isEmpty(finalS)) {
            try {
                // stored as "<deviceType>#<address>"
                String[] strings = finalS.split("#");
                if (strings.length == 2) {
                    deviceType = Integer.parseInt(strings[0]);
                    address = strings[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new CachedDeviceInfo(deviceType, address);
    }

    public static boolean isConnectable(DeviceBean device) {
        if (device == null || device.getProductBean() == null) {
            return false;
        }
        if (!device.isBluetooth()) {
            return false;
        }
        // A device that has Wi-Fi and is currently online is rejected even though it supports
        // Bluetooth.
        if (device.getProductBean().hasWifi() && device.getIsOnline()) {
            L.d(LOG_TAG, "addConnectTask: name = " + device.getName() + ", devId = " + device.getDevId());
            return false;
        }
        return true;
    }
}
