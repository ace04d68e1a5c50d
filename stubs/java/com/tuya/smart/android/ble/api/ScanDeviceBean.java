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

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setProviderName(String providerName) { this.providerName = providerName; }
    public void setConfigType(String configType) { this.configType = configType; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setMac(String mac) { this.mac = mac; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setFlag(int flag) { this.flag = flag; }
    public void setIsbind(boolean isbind) { this.isbind = isbind; }
    public void setData(String data) { this.data = data; }
}
