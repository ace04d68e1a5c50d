// Stand-in for the vendor SIG-mesh stack's EnableNotificationAction (not served by any registry),
// written from SigMeshBatchActivator: turns on notifications of the proxy node's data-out
// characteristic and passes on what it sends. The characteristic UUID is the stand-in's own value
// (a name-based UUID of the constant's name), not the vendor's.
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class EnableNotificationAction extends ActionCallbacks {
    public static final String TYPE_FAST_PROVISION = "fast_provision";
    static final UUID MESH_PROXY_DATA_OUT = UUID.nameUUIDFromBytes("MESH_PROXY_DATA_OUT".getBytes(StandardCharsets.UTF_8));

    public interface NotificationCallback {
        void onEnableSuccess(String type);

        void onFailure(String code, String error);

        void onClosed();

        void onNotify(byte[] data);
    }

    private final String mac;
    private final NotificationCallback callback;

    public EnableNotificationAction(String mac, NotificationCallback callback) {
        this.mac = mac;
        this.callback = callback;
    }

    public void enable() {
        CommandBean command = CommandBean.newInstance();
        command.macAddress = mac;
        command.serviceUUID = MeshRequest.MESH_PROXY_SERVICE;
        command.characteristicUUID = MESH_PROXY_DATA_OUT;
        sendCommand(command, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                callback.onNotify(value);
            }

            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    callback.onEnableSuccess(TYPE_FAST_PROVISION);
                } else {
                    callback.onFailure(String.valueOf(code), "enable notification fail");
                }
            }
        });
    }
}
