// Stand-in for the vendor SIG-mesh stack's MeshRequest (not served by any registry), written from
// MeshCommand and its subclasses: one mesh message, encrypted by the CipherEngine and written to
// the proxy node over GATT. The proxy service and data-in characteristic UUIDs are the stand-in's
// own values (name-based UUIDs of the constants' names), not the vendor's.
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class MeshRequest extends ActionCallbacks {
    static final UUID MESH_PROXY_SERVICE = UUID.nameUUIDFromBytes("MESH_PROXY_SERVICE".getBytes(StandardCharsets.UTF_8));
    static final UUID MESH_PROXY_DATA_IN = UUID.nameUUIDFromBytes("MESH_PROXY_DATA_IN".getBytes(StandardCharsets.UTF_8));

    /** The proxy node's MAC. */
    protected String targetId;
    /** The application key. */
    protected byte[] address;
    protected CipherEngine cipher;
    protected ActionCallbacks.Callback callback;
    /** The application key id (aid). */
    protected byte[] encodedData;
    protected int requestId;
    /** The application key flag (akf): 1 under the application key, 0 under the device key. */
    protected int requestFlag = 1;
    /** 0: the engine's own sequence number. */
    protected int requestSeq;

    public abstract void sendRequest(String id, String address, CipherEngine cipherManager, byte[] meshKey,
                                     byte[] sessionKey, ActionCallbacks.Callback callback);

    public abstract byte[] buildPayload();

    public abstract int getSendType();

    public abstract int getResponseType();

    protected CommandBean createCommand(String mac, byte[] pdu, CommandBean.CommandType commandType) {
        return buildCommandBean(mac, pdu, commandType);
    }

    protected CommandBean buildCommandBean(String mac, byte[] pdu, CommandBean.CommandType commandType) {
        CommandBean bean = CommandBean.newInstance();
        bean.macAddress = mac;
        bean.serviceUUID = MESH_PROXY_SERVICE;
        bean.characteristicUUID = MESH_PROXY_DATA_IN;
        bean.data = pdu;
        bean.type = commandType;
        return bean;
    }

    /** Writes the PDU the engine built; the callback hears whether the write went through. */
    public void execute() {
        byte[] pdu = cipher.takePdu(requestId);
        if (pdu == null) {
            if (callback != null) {
                callback.onFailure("mesh_encrypt_fail", "request " + requestId + " could not be encrypted");
            }
            return;
        }
        sendCommand(createCommand(targetId, pdu, CommandBean.CommandType.WRITE_NO_RESPONSE), new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (callback == null) {
                    return;
                }
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(String.valueOf(code), "mesh write fail");
                }
            }
        });
    }
}
