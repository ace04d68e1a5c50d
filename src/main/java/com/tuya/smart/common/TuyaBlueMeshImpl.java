// Missing from the first commit; written from its callers (SigMeshBatchActivator,
// TuyaSigMeshLocalGroup): one mesh's sub-devices, registered with and read from the cloud (the
// stand-in cloud behind Business). The API name is the stand-in's own (the method's name in
// lower-case dotted form), not the vendor's.
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Manages one mesh's sub-devices. addSubDev registers a node with the cloud through
 * Business.asyncRequest and reports the new DeviceBean or the error to the caller's callback,
 * while getMeshSubDevBean reads a device bean from ModuleBusiness. The mesh id is fixed at
 * construction and sent with every registration.
 */
public class TuyaBlueMeshImpl extends Business implements ITuyaBlueMesh {
    private final String meshId;

    public TuyaBlueMeshImpl(String meshId) {
        this.meshId = meshId;
    }

    @Override
    public void addSubDev(String mac, String nodeId, String productKey, String version, String uuid, String devMac,
                          String extJson, final IAddSubDevCallback callback) {
        TuyaApiParams params = new TuyaApiParams("add.sub.dev", "1.0");
        // The registration is sent as a request that requires the signed-in session.
        params.setSessionRequire(true);
        // The constructor's mesh id travels with the node's details as post fields; version is
        // sent under the key ver and extJson under ext.
        params.putPostData("meshId", meshId);
        params.putPostData("mac", mac);
        params.putPostData("nodeId", nodeId);
        params.putPostData("productKey", productKey);
        params.putPostData("ver", version);
        params.putPostData("uuid", uuid);
        params.putPostData("devMac", devMac);
        params.putPostData("ext", extJson);
        asyncRequest(params, JSONObject.class, new ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse response, JSONObject result, String apiName) {
                // On failure the response's error code and message go straight to the caller's
                // callback.
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, JSONObject result, String apiName) {
                // On success a DeviceBean is built from the result's devId and name fields, with
                // false as its third argument; a missing field gives null.
                callback.onSuccess(new DeviceBean(result.getString("devId"), result.getString("name"), false));
            }
        });
    }

    @Override
    public DeviceBean getMeshSubDevBean(String devId) {
        // Looked up through ModuleBusiness.INSTANCE by device id alone.
        return ModuleBusiness.INSTANCE.getDeviceBean(devId);
    }
}
