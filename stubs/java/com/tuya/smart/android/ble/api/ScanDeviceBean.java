// Stand-in for the Tuya BLE SDK's ScanDeviceBean (not served by any registry): a scan result as
// handed to a TyBleScanResponse.
package com.tuya.smart.android.ble.api;

public class ScanDeviceBean {
    private String id;
    private String name;
    private String providerName;
    private String configType;
    private String uuid;
    private String mac;
    private String productId;
    private int flag;
    private boolean isbind;
    private String data;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getProviderName() { return providerName; }
    public void setProviderName(String providerName) { this.providerName = providerName; }
    public String getConfigType() { return configType; }
    public void setConfigType(String configType) { this.configType = configType; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public int getFlag() { return flag; }
    public void setFlag(int flag) { this.flag = flag; }
    public boolean isIsbind() { return isbind; }
    public void setIsbind(boolean isbind) { this.isbind = isbind; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
