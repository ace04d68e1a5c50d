/*
 * Decides whether a device counts as online, either locally or overall, by branching on its kind:
 * BLE mesh, Zigbee, infrared or 433 sub-device, Bluetooth, mesh-id device, or gateway. Each check
 * fetches its helper service from ServiceLocator on every call, and a missing service yields
 * false. Sub-device checks read the shared ModuleBusiness cache under the device's mesh id. The
 * contactCache flag gates those cache reads, so when it is false the cache-based branches report
 * offline. Both public checks unbox contactCache, so it must not be null.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.enums.ActiveEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

public class TuyaDeviceOperator implements DeviceOnlineChecker {
    private static final String TAG = "TuyaDeviceOperate";

    private TuyaDeviceOperator() {
    }

    public static DeviceOnlineChecker getInstance() {
        return INSTANCE;
    }

    /**
     * A single instance is created when the class initialises, so getInstance never returns null
     * even though this field is declared after it.
     */
    private static final TuyaDeviceOperator INSTANCE = new TuyaDeviceOperator();

    private boolean isBleOnlineOrParentCloudOnline(DeviceBean deviceBean) {
        BleFactory factory = ServiceLocator.getService(BleFactory.class);
        // The BLE check runs first and short-circuits. The parent cloud check runs only when the
        // factory is missing or the device is not reachable over BLE.
        return (null != factory && factory.createBleManager().isBleLocalOnline(deviceBean.getDevId()))
                || isParentAndSelfCloudOnline(deviceBean);
    }

    private boolean isParentAndSelfCloudOnline(DeviceBean deviceBean) {
        // A device with no parent id can never pass this check.
        if (deviceBean == null || TextUtils.isEmpty(deviceBean.getParentId())) {
            return false;
        }
        DeviceService service = ServiceLocator.getService(DeviceService.class);
        if (service != null) {
            DeviceBean parentDeviceBean = service.getDeviceBeanManager().getDeviceBean(deviceBean.getParentId());
            // Both the parent and the device itself must report cloud online. A parent id that is
            // missing from the device bean manager gives false.
            return parentDeviceBean != null && parentDeviceBean.isCloudOnline() && deviceBean.isCloudOnline();
        }
        return false;
    }

    private boolean isBleLocalOnline(DeviceBean deviceBean) {
        BleFactory factory = ServiceLocator.getService(BleFactory.class);
        if (factory == null) {
            return false;
        }
        return factory.createBleManager().isBleLocalOnline(deviceBean.getDevId());
    }

    private boolean hasAttributeFlag0x1000(DeviceBean deviceBean) {
        if (deviceBean.getProductBean() != null) {
            long atrribute = deviceBean.getProductBean().getAttribute();
            // For example, attribute 0x1001 masks to 0x1000 and gives true, while 0x0FFF masks to
            // 0 and gives false.
            return (atrribute & 0x1000) != 0;
        } else {
            return false;
        }
    }

    @Override
    public Boolean isLocalOnline(DeviceBean deviceBean, Boolean contactCache) {
        // Branch order matters because a device can match several tests. A BLE mesh device that is
        // not SIG mesh Wi-Fi is decided by the mesh manager alone, before any sub-device or
        // mesh-id test.
        if (deviceBean.isBleMesh() && !deviceBean.isSigMeshWifi()) {
            BlueMeshApi blueMeshApi = ServiceLocator.getService(BlueMeshApi.class);

            if (blueMeshApi != null) {
                return blueMeshApi.getBlueMeshManager().getMeshDeviceLocalStatus(deviceBean.getMeshId(), deviceBean.getNodeId());
            } else {
                return false;
            }
        } else if (deviceBean.isZigBeeSubDev()) {
            // 判断子设备
            if (!contactCache) {
                return false;
            } else {
                // The cached bean is looked up by this device's mesh id, not its dev id, and its
                // local online flag decides the result.
                DeviceBean deviceBeanCache = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getMeshId());
                if (deviceBeanCache == null || !deviceBeanCache.getIsLocalOnline()) {
                    return false;
                }
                return true;
            }
        } else if (deviceBean.isInfraredSubDev() || deviceBean.is433SubDev()) {
            // 判断红外或433子设备
            if (!contactCache) {
                return false;
            } else {
                DeviceBean deviceBeanCache = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getMeshId());
                if (deviceBeanCache == null || !deviceBeanCache.getIsLocalOnline()) {
                    return false;
                }
                return true;
            }
        } else if (deviceBean.isBluetooth() && deviceBean.getProductBean() != null && !deviceBean.getProductBean().hasWifi()) {
            return isBleLocalOnline(deviceBean);
        } else if (!TextUtils.isEmpty(deviceBean.getMeshId()) && !deviceBean.isSigMeshWifi()) {
            if (!contactCache) {
                return false;
            } else {
                DeviceBean deviceBeanCache = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getMeshId());
                if (deviceBeanCache == null || !deviceBeanCache.getIsLocalOnline()) {
                    return false;
                }
                return true;
            }
        } else {
            GatewayService service = ServiceLocator.getService(GatewayService.class);
            HgwBean bean = null;
            if (service != null) {
                bean = service.getGatewayCache().getHgwBean(deviceBean.getDevId());
            }
            // True only when the gateway cache holds a bean whose active value equals the ACTIVED
            // type. A missing service or bean gives false.
            return bean == null || ActiveEnum.ACTIVED.getType() != bean.getActive() ? false : true;
        }
    }

    @Override
    public boolean isMeshCloudOnline(DeviceBean deviceBean) {
        BlueMeshApi blueMeshApi = ServiceLocator.getService(BlueMeshApi.class);
        return blueMeshApi != null && blueMeshApi.getBlueMeshManager().getMeshDeviceCloudStatus(deviceBean.getMeshId(), deviceBean.getDevId());
    }

    @Override
    public boolean isOnline(DeviceBean deviceBean, Boolean contactCache) {
        if (deviceBean.isVirtual()) {
            return true;
        }

        // A local online flag is enough, except for BLE mesh Wi-Fi devices, which go on to the
        // checks below.
        if (deviceBean.getIsLocalOnline() && !deviceBean.isBlueMeshWifi()) {
            return true;
        }

        // zigbee wifi显式走cloudOnline
        if (deviceBean.isZigBeeWifi()) {
            return deviceBean.isCloudOnline();
        }

        if (deviceBean.isBleMesh()) {
            // ble mesh wifi
            if (deviceBean.isBleMeshWifi()) {
                return deviceBean.isCloudOnline();
            }

            // 产品属性位 0x1000 置位时视为在线
            if (hasAttributeFlag0x1000(deviceBean)) {
                return true;
            }
            return isMeshCloudOnline(deviceBean);
        } else if (deviceBean.isBluetooth()) {
            // 带 Wi-Fi 的蓝牙设备
            if (deviceBean.getProductBean() != null && deviceBean.getProductBean().hasWifi()) {
                // With contactCache true this returns true without any BLE or parent lookup.
                return contactCache || isBleOnlineOrParentCloudOnline(deviceBean);
            }
            return isBleOnlineOrParentCloudOnline(deviceBean);
        } else if (!contactCache) {
            return false;
        } else {
            // 判断子设备
            if (deviceBean.isZigBeeSubDev() || deviceBean.is433SubDev()) {
                DeviceBean deviceBeanCache = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getMeshId());
                // Unlike isLocalOnline, this reads the cached bean's overall online flag rather
                // than its local flag.
                if (deviceBeanCache == null || !deviceBeanCache.getIsOnline()) {
                    return false;
                }
                return true;
            } else if (deviceBean.isInfraredSubDev()) {
                DeviceBean deviceBeanCache = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getMeshId());
                if (deviceBeanCache == null || !deviceBeanCache.getIsOnline()) {
                    return false;
                }
                return true;
            } else if (!TextUtils.isEmpty(deviceBean.getMeshId())) {
                DeviceBean deviceBeanCache = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getMeshId());
                if (deviceBeanCache != null && deviceBeanCache.getIsOnline()) {
                    return true;
                }
                return false;
            }
        }
        // Reached only when contactCache is true and the device is neither a Zigbee, 433 nor
        // infrared sub-device and has an empty mesh id. Such devices are treated as online.
        return true;
    }
}
