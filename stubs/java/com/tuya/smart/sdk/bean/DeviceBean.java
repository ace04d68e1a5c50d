/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): a cloud device. */
package com.tuya.smart.sdk.bean;

public class DeviceBean {
    public String devId;
    private String name;
    private final boolean infraredWifi;
    private final java.util.Map<String, com.tuya.smart.android.device.bean.SchemaBean> schemaMap = new java.util.HashMap<>();

    public DeviceBean(String devId, String name, boolean infraredWifi) {
        this.devId = devId;
        this.name = name;
        this.infraredWifi = infraredWifi;
    }

    private String iconUrl;

    /** An empty bean, filled through the setters (a device reported online after pairing). */
    public DeviceBean() {
        this(null, null, false);
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDevId() {
        return devId;
    }

    public String getName() {
        return name;
    }

    /** True for a Wi-Fi infrared transmitter. */
    public boolean isInfraredWifi() {
        return infraredWifi;
    }

    private final java.util.Map<String, Object> dps = new java.util.HashMap<>();

    /** The device's last known data-point values by dp id. */
    public java.util.Map<String, Object> getDps() {
        return dps;
    }

    /** Virtual (simulated) devices; the stand-in cloud's devices are real ones. */
    public boolean isVirtual() {
        return false;
    }

    /** The device's data-point schemas by dp id (the IR blasters of the stand-in cloud have none). */
    public java.util.Map<String, com.tuya.smart.android.device.bean.SchemaBean> getSchemaMap() {
        return schemaMap;
    }

    private final ProductBean productBean = new ProductBean();
    private boolean isOnline;
    private boolean isLocalOnline;

    /** The product this device belongs to. */
    public ProductBean getProductBean() {
        return productBean;
    }

    /** Online as the cloud last reported it (the stand-in cloud keeps no online state: false). */
    public boolean isCloudOnline() {
        return isOnline;
    }

    /** Reachable on the local network (not tracked by the stand-in cloud: false). */
    public boolean getIsLocalOnline() {
        return isLocalOnline;
    }

    /** BLE identity and keys of the device, and where it hangs in a mesh/gateway (set by whoever fills the bean). */
    public String uuid;
    public String localKey;
    public String productId;
    public String parentId;
    public String nodeId;
    public String meshId;
    /** Whether the device talks Bluetooth (LE). */
    public boolean bluetooth;

    public String getUuid() {
        return uuid;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    /** Online by any channel: the cloud or the local network. */
    public boolean getIsOnline() {
        return isOnline || isLocalOnline;
    }

    public String getParentId() {
        return parentId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getMeshId() {
        return meshId;
    }

    /**
     * What kind of node the device is (set by whoever fills the bean; the stand-in cloud's Wi-Fi
     * transmitters are none of these).
     */
    public boolean bleMesh;
    public boolean sigMeshWifi;
    public boolean zigBeeSubDev;
    public boolean infraredSubDev;
    public boolean subDev433;
    public boolean blueMeshWifi;
    public boolean zigBeeWifi;
    public boolean bleMeshWifi;

    public boolean isBleMesh() {
        return bleMesh;
    }

    public boolean isSigMeshWifi() {
        return sigMeshWifi;
    }

    public boolean isZigBeeSubDev() {
        return zigBeeSubDev;
    }

    public boolean isInfraredSubDev() {
        return infraredSubDev;
    }

    public boolean is433SubDev() {
        return subDev433;
    }

    public boolean isBlueMeshWifi() {
        return blueMeshWifi;
    }

    public boolean isZigBeeWifi() {
        return zigBeeWifi;
    }

    public boolean isBleMeshWifi() {
        return bleMeshWifi;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The product's mesh category code and the device's own mesh key (hex; set by whoever fills the bean). */
    public String category;
    public String devKey;

    public String getCategory() {
        return category;
    }

    public String getDevKey() {
        return devKey;
    }

    /** Whether the device is a SIG-mesh node (set by whoever fills the bean). */
    public boolean sigMesh;

    public boolean isSigMesh() {
        return sigMesh;
    }
}
