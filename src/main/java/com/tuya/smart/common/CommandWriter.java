/*
 * Sends a fixed three-byte payload to one device as a write that expects no response, using
 * helpers inherited from BleCommandSender and reporting through the callback given at
 * construction.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class CommandWriter extends BleCommandSender {

    private String deviceId;
    private ActionCallbacks.Callback callback;

    public CommandWriter(String deviceId, ActionCallbacks.Callback callback) {
        this.deviceId = deviceId;
        this.callback = callback;
    }

    private byte[] getCommandPayload() {
        byte[] payload = {0x03, 0x00, 0x05};
        return payload;
    }

    public void sendCommand() {
        byte[] payload = getCommandPayload();
        CommandBean command = buildCommand(deviceId, payload, CommandBean.CommandType.WRITE_NO_RESPONSE);
        // The size limit is read from the shared BleConfigManager singleton at send time, not
        // fixed when the writer is built.
        sendEncoded(command, BleConfigManager.getInstance().getMaxPacketSize(), callback);
    }
}
