// Stand-in for the Tuya mesh SDK's SigMeshSearchDeviceBean (a SIG-mesh node found by a scan; not
// served by any registry). Members are added as included files call them.
package com.tuya.smart.android.blemesh.bean;

import com.tuya.sdk.sigmesh.bean.ScanRecord;

public class SigMeshSearchDeviceBean extends SearchDeviceBean {
    private ScanRecord scanRecordBean;
    private byte[] serviceData;
    private int productIdentifier;
    private int versionIdentifier;
    private byte[] productId;
    private int companyIdentifier;

    public void setScanRecordBean(ScanRecord scanRecordBean) {
        this.scanRecordBean = scanRecordBean;
    }

    /** The mesh service data of the advert (SigMeshDeviceParser). */
    public void setServiceData(byte[] serviceData) {
        this.serviceData = serviceData;
    }

    public int getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(int productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public int getVersionIdentifier() {
        return versionIdentifier;
    }

    public void setVersionIdentifier(int versionIdentifier) {
        this.versionIdentifier = versionIdentifier;
    }

    public byte[] getProductId() {
        return productId;
    }

    public void setProductId(byte[] productId) {
        this.productId = productId;
    }

    public void setCompanyIdentifier(int companyIdentifier) {
        this.companyIdentifier = companyIdentifier;
    }
}
