// Stand-in for the vendor mesh stack's LocalDeviceQuery (not served by any registry), written from
// TuyaSigMeshLocalGroup: listens on the proxy node for the answers to a group query
// (MeshQueryRequestImpl) sent to the group address for two seconds, then reports the nodes that
// answered (an answer's parameters are the group address, in the stand-in's own layout).
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;

import java.util.ArrayList;
import java.util.List;

public class LocalDeviceQuery {
    private static final long WINDOW_MS = 2000;
    private final List<String> nodeIds = new ArrayList<>();

    public LocalDeviceQuery(String groupId, final ILocalQueryGroupDevCallback callback) {
        ProvisionedMeshNode proxy = BleConfigManager.getInstance().getMeshNode();
        if (proxy == null) {
            callback.onError("13006", "mesh_off_line");
            return;
        }
        final CipherEngine engine = BleConfigManager.getInstance().getCipherEngine();
        final int group = Integer.parseInt(groupId, 16);
        new EnableNotificationAction(proxy.getNodeMac(), new EnableNotificationAction.NotificationCallback() {
            @Override
            public void onEnableSuccess(String type) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (nodeIds) {
                            callback.onSuccess(new ArrayList<>(nodeIds));
                        }
                    }
                }, WINDOW_MS);
            }

            @Override
            public void onFailure(String code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onNotify(byte[] data) {
                try {
                    Message message = engine.parseNotification(data);
                    if (message instanceof AccessMessage && message.getOpCode() == MeshQueryRequestImpl.QUERY_STATUS
                            && ByteUtils.bytesToInt(((AccessMessage) message).getParameters()) == group) {
                        synchronized (nodeIds) {
                            nodeIds.add(ByteUtils.toHexString(((AccessMessage) message).getSrc()));
                        }
                    }
                } catch (ExtendedInvalidCipherTextException e) {
                    // not for this query
                }
            }
        }).enable();
    }
}
