// Missing from the first commit; written from its subclasses (BleCommandSender,
// BleNotificationAction, MtuRequest) and the Callback users: the base of the mesh GATT actions,
// sending each CommandBean through the shared BluetoothClient.
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.response.BleMtuResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

/**
 * Base of the BLE actions: every write, notify, unnotify and MTU request goes to the single client
 * held by BleClientManager. Each is addressed by the command's MAC, service UUID and
 * characteristic UUID.
 */
public abstract class ActionCallbacks {

    /**
     * Reports how an action ended; a failure carries a code and a message, both as strings.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(String code, String message);
    }

    /** Hook for subclasses that take apart received frames. */
    protected void parseFrame(byte[] data) {
    }

    /**
     * An acknowledged GATT write; the response hears whether it succeeded.
     */
    protected void send(CommandBean command, BleWriteResponse response) {
        BleClientManager.getInstance().getClient().write(command.macAddress, command.serviceUUID, command.characteristicUUID, command.data, response);
    }

    /**
     * A write without acknowledgement; the response fires once the write has been handed off.
     */
    protected void writeNoResponse(CommandBean command, BleWriteResponse response) {
        BleClientManager.getInstance().getClient().writeNoRsp(command.macAddress, command.serviceUUID, command.characteristicUUID, command.data, response);
    }

    /** Writes the command by its type. */
    protected void sendCommand(CommandBean command, BleWriteResponse response) {
        // Every other type, and a null type, takes the acknowledged write through send.
        if (command.type == CommandBean.CommandType.WRITE_NO_RESPONSE) {
            writeNoResponse(command, response);
        } else {
            send(command, response);
        }
    }

    /** Turns on notifications of the command's characteristic. */
    protected void sendCommand(CommandBean command, BleNotifyResponse response) {
        // Enables notifications on the characteristic; incoming values and the outcome arrive
        // through the response.
        BleClientManager.getInstance().getClient().notify(command.macAddress, command.serviceUUID, command.characteristicUUID, response);
    }

    /** Turns off notifications of the command's characteristic. */
    protected void sendCommand(CommandBean command, BleUnnotifyResponse response) {
        BleClientManager.getInstance().getClient().unnotify(command.macAddress, command.serviceUUID, command.characteristicUUID, response);
    }

    /**
     * The mtu is the size asked for; the device may agree to a smaller one, which is reported
     * through the response.
     */
    protected void sendMtuRequest(String mac, int mtu, BleMtuResponse response) {
        BleClientManager.getInstance().getClient().requestMtu(mac, mtu, response);
    }
}
