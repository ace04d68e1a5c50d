// Stand-in for the vendor SIG-mesh stack's MeshOperator, the mesh client itself (not served by any
// registry), written from SigMeshFacade: links over GATT to the node set up in BleConfigManager
// and takes a mesh's keys into the local stack (MeshBeanManager).
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public class MeshOperator implements MeshClient {
    private static final long DEFAULT_TIMEOUT_MS = 10_000;
    private volatile MeshClientStatusEnum status = MeshClientStatusEnum.DISCONNECTED;
    private volatile String meshId;
    private volatile String nodeMac;

    @Override
    public void connect() {
        ProvisionedMeshNode node = BleConfigManager.getInstance().getMeshNode();
        if (node == null) {
            status = MeshClientStatusEnum.CONNECT_FAILURE;
            return;
        }
        nodeMac = node.getNodeMac();
        status = MeshClientStatusEnum.CONNECTING;
        BleConnectOptions options = new BleConnectOptions.Builder().setConnectTimeout((int) DEFAULT_TIMEOUT_MS).build();
        BleClientManager.getInstance().getClient().connect(nodeMac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (status == MeshClientStatusEnum.CONNECTING) {
                    status = code == 0 ? MeshClientStatusEnum.CONNECTED : MeshClientStatusEnum.CONNECT_FAILURE;
                }
            }
        });
    }

    /** Takes the mesh's keys into the local stack through the linked node; the callback gets the local bean. */
    @Override
    public void send(SigMeshBean bean, long timeOut, SigMeshFacade.Callback callback) {
        ProvisionedMeshNode node = BleConfigManager.getInstance().getMeshNode();
        meshId = bean.getMeshId();
        if (node == null || meshId == null) {
            return;
        }
        SigMeshManagerInstance.getInstance().putSigMeshBean(bean);
        TuyaSigMeshBean meshBean = new TuyaSigMeshBean(node, bean.getAppkey());
        MeshBeanManager.getInstance().putMeshBean(meshId, meshBean);
        if (callback != null) {
            callback.onBeanReceived(meshBean);
        }
    }

    @Override
    public void send(SigMeshBean bean, SigMeshFacade.Callback callback) {
        send(bean, DEFAULT_TIMEOUT_MS, callback);
    }

    @Override
    public void disconnect() {
        String mac = nodeMac;
        if (mac != null) {
            BleClientManager.getInstance().getClient().disconnect(mac);
        }
        status = MeshClientStatusEnum.DISCONNECTED;
    }

    @Override
    public MeshClientStatusEnum getStatus() {
        return status;
    }

    @Override
    public void close() {
        disconnect();
        meshId = null;
        status = MeshClientStatusEnum.CLOSED;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getDebugInfo() {
        return "meshId=" + meshId + ", node=" + nodeMac + ", status=" + status;
    }
}
