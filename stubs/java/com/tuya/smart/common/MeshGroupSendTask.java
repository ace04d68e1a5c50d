// Stand-in for the vendor mesh stack's MeshGroupSendTask (not served by any registry), written from
// TuyaSigMeshLocalGroup: sends one configuration message (2-byte opcode, then parameters) to a
// node, under the device key, through the proxy node set up in BleConfigManager; starts at once.
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Arrays;

public class MeshGroupSendTask extends ActionCallbacks {

    public MeshGroupSendTask(String nodeId, byte[] message, final IResultCallback callback) {
        BleConfigManager config = BleConfigManager.getInstance();
        ProvisionedMeshNode proxy = config.getMeshNode();
        if (proxy == null) {
            callback.onError("13006", "mesh_off_line");
            return;
        }
        CipherEngine engine = config.getCipherEngine();
        int opCode = (message[0] & 0xFF) << 8 | (message[1] & 0xFF);
        int id = engine.send(0, config.getDeviceKey(), ByteUtils.hexToBytes(nodeId), config.getAppKey(), 0, null, 0,
                opCode, Arrays.copyOfRange(message, 2, message.length));
        byte[] pdu = engine.takePdu(id);
        if (pdu == null) {
            callback.onError("mesh_encrypt_fail", "no device key for " + nodeId);
            return;
        }
        CommandBean command = CommandBean.newInstance();
        command.macAddress = proxy.getNodeMac();
        command.serviceUUID = MeshRequest.MESH_PROXY_SERVICE;
        command.characteristicUUID = MeshRequest.MESH_PROXY_DATA_IN;
        command.data = pdu;
        command.type = CommandBean.CommandType.WRITE_NO_RESPONSE;
        sendCommand(command, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(String.valueOf(code), "mesh write fail");
                }
            }
        });
    }
}
