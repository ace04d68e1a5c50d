/*
 * Handles encrypted BLE notifications and writes for one device address. enableNotify passes a
 * command with the service and notify UUIDs from the Manufacture singleton to the inherited
 * sendCommand, and the shared notifyResponse then reports the enable result and receives each
 * notification. Each notification is decrypted with AES-CCM using the constructor's key and a
 * nonce built from KeyProvider's bytes for the address, and the plaintext is passed to the
 * callback. writeData sends a write command to the same characteristic, and clearCallback stops
 * all later delivery to the callback.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;
import com.tuya.crypto.Manufacture;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.UUID;

public class BleNotificationAction extends ActionCallbacks {

    private static final String TAG = "NotificationAction";
    private String macAddress;
    private final byte[] key;
    private NotifyCallback callback;

    public interface NotifyCallback extends Callback {
        void onEnabled();

        void onDataReceived(byte[] data);
    }

    public BleNotificationAction(String macAddress, byte[] key, NotifyCallback callback) {
        this.callback = callback;
        this.macAddress = macAddress;
        // The key is cloned, so later changes to the caller's array do not affect decryption; a
        // null key throws here.
        this.key = key.clone();
    }

    /**
     * This one instance is passed by enableNotify, so onNotify runs for every notification on that
     * subscription and onResponse runs for the enable result.
     */
    private final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            L.d(TAG, "service: " + service.toString() + "character: " + character.toString() + ByteUtils.toHexString(value, ":"));
            handleNotifyData(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            L.d(TAG, "code: " + code);
            if (callback == null) {
                return;
            }
            // Code 0 means the subscription was enabled; any other code is passed to onFailure as
            // a string.
            if (code == 0) {
                callback.onEnabled();
            } else {
                callback.onFailure(String.valueOf(code), "onNotify unEnable");
            }
        }
    };

    private void handleNotifyData(UUID service, UUID character, byte[] value) {
        // At least five bytes are needed because the first five bytes of the value are copied into
        // the nonce.
        if (value == null || value.length < 5) {
            L.d(TAG, "Notify Data too short, ignored");
            return;
        }

        byte[] nonce = KeyProvider.getKey(macAddress);
        // The nonce must have at least eight bytes because positions 3 to 7 are overwritten; for
        // example, value bytes v0 to v4 land at nonce[3] to nonce[7], and nonce[0] to nonce[2]
        // keep KeyProvider's bytes.
        if (nonce == null || nonce.length < 8) {
            return;
        }
        System.arraycopy(value, 0, nonce, 3, 5);

        // 解密
        byte[] result = AesCcm.ccmDecrypt(key, nonce, value);
        L.d(TAG, "Notify Data --> " + ByteUtils.toHexString(result, ","));
        // 转发
        if (callback != null) {
            // The decrypted result is forwarded only while a callback is set; after clearCallback
            // it is dropped.
            callback.onDataReceived(result);
        }
    }

    public void enableNotify() {
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUuid(Manufacture.UUIDType.SERVICE);
        UUID character = manufacture.getUuid(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = macAddress;
        command.characteristicUUID = character;
        sendCommand(command, notifyResponse);
    }

    @Override
    protected void parseFrame(byte[] data) {
        if (data.length < 20) return;
        byte type = data[7];
        // The manufacturer id is data[8] as the high byte plus data[9] as the low byte, so 0x01
        // and 0x02 give 0x0102, or 258; data[8] is sign-extended, so values of 0x80 and above give
        // a negative id.
        int manufacturerId = ((data[8] << 8) + (data[9] & 0xff));
        if (manufacturerId != Manufacture.getInstance().getManufacturerId()) return;
        byte secVer = data[3];
        byte frameCounter = data[4];
        byte[] ciphertext = new byte[10];
        // Bytes 10 to 19 are copied, so the ciphertext is always exactly ten bytes.
        System.arraycopy(data, 10, ciphertext, 0, 10);
    }

    public void disableNotify() {
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUuid(Manufacture.UUIDType.SERVICE);
        UUID character = manufacture.getUuid(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = macAddress;
        command.characteristicUUID = character;
        sendCommand(command, new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
    }

    /**
     * Writes use the same service and characteristic UUIDs as the notification subscription.
     */
    public void writeData(byte[] data) {
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUuid(Manufacture.UUIDType.SERVICE);
        UUID character = manufacture.getUuid(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.type = CommandBean.CommandType.WRITE;
        command.data = data;
        command.macAddress = macAddress;
        command.serviceUUID = service;
        command.characteristicUUID = character;
        sendCommand(command, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // Code 0 means the write succeeded; any other code is passed on as a failure.
                if (callback == null) return;
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(String.valueOf(code), "write failed");
                }
            }
        });
    }

    public void clearCallback() {
        callback = null;
    }

    public void sendPing() {
        // A ping is a single 0x01 byte, and its result is reported through the same onSuccess and
        // onFailure path as writeData.
        writeData(new byte[]{1});
    }
}
