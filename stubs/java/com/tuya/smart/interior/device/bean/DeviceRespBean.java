// Stand-in for the Tuya SDK's DeviceRespBean (the cloud's answer describing one device; not served by
// any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.interior.device.bean;

public class DeviceRespBean {
    private String productId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
