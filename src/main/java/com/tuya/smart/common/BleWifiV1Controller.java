/*
 * Runs one Bluetooth LE Wi-Fi provisioning session for a single device and reports the outcome to
 * registered ConfigListeners. connect only stores the target in pairBean; start then reads ssid,
 * password and token from its params and opens GATT. Once notifications are on, a 0xE0 command is
 * sent, its reply yields a 16-byte sessionKey, and a 0xE1 command carries the encrypted JSON
 * credentials. After the device acknowledges, the link is dropped and the cloud is polled by token
 * until an online device appears; that device is then queried and passed to onConfigSuccess. All
 * delayed steps, the 80-second timeout and the polls run on one main-looper Handler, and the
 * status flag makes late callbacks do nothing once a run has ended.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * API level 18 is where Android added BLE. Frames exchanged with the device carry a command byte
 * at index 3, a length field in bytes 4 and 5, and the encrypted body from offset 6.
 */
@TargetApi(18)
public class BleWifiV1Controller implements BleConnectApi {
    private static final String TAG = "tyble_WifiV1Controller";

    /**
     * status holds CONFIGURING from connectGatt until notifySuccess or notifyError sets it back to
     * IDLE.
     */
    private static final int STATUS_CONFIGURING = 1;
    private static final int STATUS_IDLE = 0;
    /**
     * RETRY_DELAY_MS spaces cloud polls, DISCONNECT_DELAY_MS is the wait before the first poll,
     * and CONFIG_TIMEOUT_MS bounds the whole run.
     */
    private static final long RETRY_DELAY_MS = 2000;
    private static final long DISCONNECT_DELAY_MS = 4000;
    private static final long CONFIG_TIMEOUT_MS = 80000;

    /**
     * Six-byte constant that is sent encrypted in the key command and XORed with the decrypted
     * 0xE0 reply before the session key is derived.
     */
    private static byte[] DEFAULT_KEY = {1, 2, 3, 4, 5, 6};
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();
    private String token = "";
    private String ssid = "";
    private String password = "";
    /**
     * remainingBytes and receiveBuffer reassemble one notified frame that spans several
     * notifications; they are reset whenever a new 0xE0 or 0xE1 header packet arrives.
     */
    private int remainingBytes = 0;
    private List<byte[]> receiveBuffer = new ArrayList<>();
    /**
     * Atomic, so that isIdle checks in network and BLE callbacks see the latest state.
     */
    private AtomicInteger status = new AtomicInteger(STATUS_IDLE);
    /**
     * Set only when a 0xE0 reply is handled; sendWifiConfig encrypts with it, so it must run after
     * that reply.
     */
    private byte[] sessionKey  ;
    /**
     * Queue of 20-byte-bounded chunks still to write; each successful write removes and sends the
     * next one.
     */
    private List<byte[]> pendingPackets;
    /**
     * Set just before most notifyError calls and passed to the statistics helper as the failure
     * code.
     */
    private String errorCode = "";
    /**
     * Refreshed on start, on connect responses, on the disconnect before polling and on success;
     * exposed through getLastActiveTime.
     */
    private long lastActiveTime = 0;
    /**
     * Every delayed task runs on the main thread, and removeCallbacksAndMessages(null) cancels the
     * timeout, pending steps and polls together.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private UUID serviceUuid = UUID.fromString("");
    private UUID writeUuid = UUID.fromString("");
    private UUID notifyUuid = UUID.fromString("");
    private static byte[] EMPTY_BYTES = {};
    private long startTime = 0;

    /**
     * A single shared Runnable, so each poll reposts the same object and one handler clear stops
     * the whole polling loop.
     */
    private Runnable checkResultTask = new Runnable() {
        @Override
        public void run() {
            checkResult();
        }
    };

    private BleBusiness tokenChecker = new BleBusiness();
    private PairBean pairBean = new PairBean();

    /**
     * Ends the run as a success: it marks the session idle, cancels the timeout and polls, and
     * records the elapsed time before telling listeners.
     */
    private void notifySuccess(DeviceBean gwDevResp) {
        lastActiveTime = System.currentTimeMillis();
        status.set(STATUS_IDLE);
        handler.removeCallbacksAndMessages(null);
        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
        // The millisecond difference is cast to int before the division, so 45300 ms gives a
        // pairTime of 45 seconds.
        int pairTime = (int) (System.currentTimeMillis() - startTime) / 1000;
        BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, pairTime, false);
        // Listeners are iterated over a copy; clearing that copy leaves the registered listeners
        // in place for later runs.
        synchronized (listeners) {
            List<ConfigListener> configListeners = new ArrayList<>(listeners);
            for (ConfigListener configListener : configListeners) {
                configListener.onConfigSuccess(pairBean.uuid, gwDevResp);
            }
            configListeners.clear();
        }
    }

    /**
     * Ends the run as a failure: it marks the session idle, drops the BLE link and cancels every
     * pending handler task, including the 80-second timeout. The current errorCode is used for
     * statistics, while listeners receive the fixed code "-1" and msg.
     */
    private void notifyError(String msg) {
        L.e(TAG, "notifyError: msg = " + msg);
        status.set(STATUS_IDLE);
        BleClientManager.getInstance().getClient().disconnect(pairBean.address);
        handler.removeCallbacksAndMessages(null);
        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, errorCode);
        BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, errorCode, false);
        synchronized (listeners) {
            List<ConfigListener> configListeners = new ArrayList<>(listeners);
            for (ConfigListener configListener : configListeners) {
                configListener.onError(pairBean.devId, pairBean.uuid, pairBean.devName, pairBean.isForce, String.valueOf(-1), msg, null);
            }
            configListeners.clear();
        }
    }

    /**
     * Receives one fully reassembled frame from enableNotify; frames shorter than 5 bytes are
     * ignored.
     */
    private void handleNotifyData(byte[] bArr) {
        if (bArr.length < 5) {
            return;
        }
        // Command byte: 224 is 0xE0, the reply to sendKeyCommand, and 225 is 0xE1, the reply to
        // sendWifiConfig.
        int i4 = bArr[3] & 255;
        if (i4 == 224) {
            // The body starts at offset 6 and is bounded by a value computed from bytes 4 and 5.
            // It is decrypted with EMPTY_BYTES and XORed with DEFAULT_KEY.
            byte[] xData = xorBytes(SecretDecryptor.decrypt(ByteUtils.slice(bArr, 6, bArr[4] & 0xff00 | bArr[5] & 255), EMPTY_BYTES), DEFAULT_KEY);
            sessionKey = new byte[16];
            // Fills the new 16-byte sessionKey from the XOR result; sendWifiConfig depends on this
            // having happened.
            SessionKeyHelper.deriveKey(ByteUtils.concat(xData, EMPTY_BYTES), sessionKey);
            // The credentials frame follows one second after the key reply rather than
            // immediately.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWifiConfig();
                }
            }, 1000);
            return;
        }
        // The 0xE1 reply is decrypted with sessionKey. A body of exactly one zero byte means
        // acceptance and moves on to disconnect and cloud polling; anything else fails the run
        // with code 107.
        if (i4 == 225) {
            byte[] data = SecretDecryptor.decrypt(ByteUtils.slice(bArr, 6, bArr[4] & 0xff00 | bArr[5] & 255), sessionKey);
            L.e(TAG, "parase 0xE1 onNotify: data = " + ByteUtils.toHexString(data));
            if (Arrays.equals(data, new byte[]{0})) {
                disconnectAndRetry();
            } else {
                errorCode = "107";
                notifyError("parse not right");
            }
        }
    }

    /**
     * Returns a six-byte array in which each index holds bArr XOR bArr2 at that index. bArr must
     * be no longer than six bytes or than bArr2, and unused trailing positions stay zero.
     */
    private byte[] xorBytes(byte[] bArr, byte[] bArr2) {
        byte[] bArr3 = new byte[6];
        for (int i4 = 0; i4 < bArr.length; i4++) {
            bArr3[i4] = (byte)(bArr[i4] ^ bArr2[i4]);
        }
        return bArr3;
    }

    /**
     * Fetches full device details once polling has found an online device, then completes the run
     * through notifySuccess.
     */
    private void queryDevice(String devId) {
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback() {
            public void onDeviceQueried(DeviceBean gwDevResp) {
                // A stop, error or timeout may already have ended the run while the request was in
                // flight, so a late answer is dropped.
                if (isIdle()) return;
                pairBean.devId = gwDevResp.getDevId();
                pairBean.devName = gwDevResp.getName();
                // The device is reported against the current home before listeners hear of
                // success.
                BleHomeReporter.reportDevice(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);
                notifySuccess(gwDevResp);
            }

            @Override
            public void onError(String s, String s1) {
                if (isIdle()) return;
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                // A failed query does not end the run; it goes back to token polling after
                // RETRY_DELAY_MS, and the timeout still applies.
                handler.postDelayed(checkResultTask, RETRY_DELAY_MS);
            }

            @Override
            public void onSuccess(Object o) {
                // The generic callback is narrowed to DeviceBean here; any other result type would
                // throw ClassCastException.
                onDeviceQueried((DeviceBean) o);
            }
        });
    }

    /**
     * Data longer than 20 bytes is split with ByteUtils.split into pendingPackets. Only the first
     * chunk is written here, and each successful write triggers the next, so chunks go out
     * strictly in order.
     */
    private void sendPayload(byte[] data) {
        int maxChunkSize = 20;
        if (data.length > maxChunkSize) {
            byte[][] data_array = ByteUtils.split(data, maxChunkSize);
            pendingPackets = new ArrayList<>(Arrays.asList(data_array));
            sendNextPendingPacket();
        } else {
            writePacket(data);
        }
    }

    /**
     * Writes one chunk to writeUuid. A zero response code continues with the queue, which does
     * nothing once it is empty; any other code fails the run.
     */
    private void writePacket(byte[] data) {
        L.d(TAG, "sendPeData: write = " + ByteUtils.toHexString(data));
        BleClientManager.getInstance().getClient().write(pairBean.address, serviceUuid, writeUuid, data, new BleWriteResponse() {
            @Override
            public void onResponse(int i) {
                L.d(TAG, "onResponse: code = " + i);
                if (i == 0) {
                    sendNextPendingPacket();
                } else {
                    notifyError("send per data Error " + ByteUtils.toHexString(data));
                }
            }
        });
    }


    /**
     * Begins a run by resetting the error code and timestamps and opening statistics records
     * before connecting.
     */
    private void connectGatt() {
        status.set(STATUS_CONFIGURING);
        errorCode = "";
        startTime = System.currentTimeMillis();
        lastActiveTime = System.currentTimeMillis();
        BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(token, false);
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
        BleWifiStatHelper.INSTANCE.onConfigStatEventStart(token, false);
        // The connection is attempted with up to 3 retries of 10 s each, and service discovery
        // with up to 3 retries of 3 s each.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3000)
                .build();
        // Posted before connecting, this timeout fires with code 106 unless notifySuccess or
        // notifyError clears the handler first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorCode = "106";
                notifyError("time out");
            }
        }, CONFIG_TIMEOUT_MS);
        BleClientManager.getInstance().getClient().connect(pairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                handleConnected(code, data);
            }
            // Code 0 means connected. The profile must contain serviceUuid, and that service must
            // expose both writeUuid and notifyUuid; otherwise the run fails with 101 or 102.
            void handleConnected(int code, BleGattProfile profile) {
                lastActiveTime = System.currentTimeMillis();
                if (code == 0) {
                    BleGattService gattService = profile.getService(serviceUuid);
                    if (gattService == null) {
                        errorCode = "101";
                        notifyError("pro file is null");
                        return;
                    }
                    boolean hasWriteChar = false;
                    boolean hasNotifyChar = false;
                    // Each characteristic is matched against at most one of the two UUIDs; both
                    // flags must end up true.
                    for (BleGattCharacter character : gattService.getCharacters()) {
                        if (character.getUuid().equals(writeUuid)) {
                            hasWriteChar = true;
                        } else if (character.getUuid().equals(notifyUuid)) {
                            hasNotifyChar = true;
                        }
                    }
                    if (hasWriteChar && hasNotifyChar) {
                        enableNotify();
                    } else {
                        errorCode = "102";
                        notifyError("character error");
                    }
                } else {
                    errorCode = "101";
                    notifyError("connect error");
                }
            }
        });
    }

    /**
     * The key command is sent two seconds after notifications are enabled.
     */
    private void scheduleKeyCommand() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendKeyCommand();
            }
        }, 2000);
    }


    /**
     * Builds the 0xE1 frame from EMPTY_BYTES, a zero byte, the command byte -31 (0xE1), the length
     * of the encrypted body, the body itself and a one-byte checksum.
     */
    private void sendWifiConfig() {
    byte[] command = new byte[] {0};
    byte[] command_data = new byte[] {(byte)-31};
    List<byte[]> payload_buffer = new ArrayList();
    payload_buffer.add(EMPTY_BYTES);
    payload_buffer.add(command);
    payload_buffer.add(command_data);
    Map<String, Object> package_map = new HashMap();
    package_map.put("ssid", this.ssid);
    package_map.put("passwd", this.password);
    package_map.put("token", this.token);

        // The JSON object carries the keys ssid, passwd and token, and is encrypted with
        // sessionKey from the 0xE0 reply.
        byte[] json_bytes = StringUtils.getBytes(new JSONObject(package_map).toString());
    byte[] package_data = SecretDecryptor.encrypt(json_bytes, this.sessionKey);

    int package_length = package_data.length;
    payload_buffer.add(ByteUtils.intToBytes(package_length));
    payload_buffer.add(package_data);
    byte[] payload = ByteUtils.concat(payload_buffer);
    // checksum: sum of all bytes modulo 256
    int payload_sum = 0;
    // Bytes are summed as unsigned values; for example, bytes 0, 225, 3 and 200 sum to 428, and
    // 428 % 256 gives a checksum byte of 172.
    for (byte b : payload) {
        payload_sum += b & 255;
    }

    int int_result = payload_sum % 256;
        byte[] int_bytes = {(byte)int_result};
    payload = ByteUtils.concat(payload, int_bytes);
        sendPayload(payload);
}


    /**
     * Subscribes to notifyUuid and reassembles frames across notifications. A successful
     * subscription schedules the key command, and a failure ends the run with 103.
     */
    private void enableNotify() {
        BleClientManager.getInstance().getClient().notify(pairBean.address, serviceUuid, notifyUuid, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                L.d(TAG, "onNotify() called with: value = [" + ByteUtils.toHexString(value) + "]");
                // Only packets longer than 5 bytes are checked for a 0xE0 or 0xE1 header; shorter
                // ones can only be continuations.
                if (value.length > 5) {
                    if ((value[3] & 255) == 224) {
                        // Addition binds before the mask and the OR, so with byte 4 at 0 and byte
                        // 5 at 30 the result is 31. If the slice returns 14 bytes, 17 bytes are
                        // still awaited.
                        int totalLength = value[4] & 0xff00 | (value[5] & 255) + 1;
                        byte[] y = ByteUtils.slice(value, 6, totalLength);
                        remainingBytes = totalLength - y.length;
                        receiveBuffer.clear();
                        receiveBuffer.add(value);
                    } else if ((value[3] & 255) == 225) {
                            int totalLength = value[4] & 0xff00 | (value[5] & 255) + 1;
                        byte[] y = ByteUtils.slice(value, 6, totalLength);
                        remainingBytes = totalLength - y.length;
                        receiveBuffer.clear();
                        receiveBuffer.add(value);
                    } else {
                        // A non-header packet is kept only while bytes are still awaited, and its
                        // full length is subtracted.
                        if (remainingBytes > 0) {
                            receiveBuffer.add(value);
                            remainingBytes = remainingBytes - value.length;
                        }
                    }
                } else {
                    if (remainingBytes > 0) {
                        receiveBuffer.add(value);
                        remainingBytes = remainingBytes - value.length;
                    }
                }
                // Once nothing more is awaited, the buffered packets, headers included, are joined
                // and handed to handleNotifyData. The buffer and counter are reset for the next
                // frame.
                if (remainingBytes <= 0 && receiveBuffer.size() > 0) {
                    byte[] receivedData = ByteUtils.concat(receiveBuffer);
                    receiveBuffer.clear();
                    handleNotifyData(receivedData);
                    remainingBytes = 0;
                }
            }

            @Override
            public void onResponse(int i) {
                if (i == 0) {
                    scheduleKeyCommand();
                } else {
                    errorCode = "103";
                    notifyError(" notify error");
                }
            }
        });
    }

    /**
     * Drops the BLE link after the device accepts the credentials and starts cloud polling after
     * four seconds; status stays CONFIGURING.
     */
    private void disconnectAndRetry() {
        lastActiveTime = System.currentTimeMillis();
        BleClientManager.getInstance().getClient().disconnect(pairBean.address);
        handler.postDelayed(checkResultTask, DISCONNECT_DELAY_MS);
    }

    /**
     * Builds the 0xE0 frame with the same layout as sendWifiConfig, but its body is DEFAULT_KEY
     * encrypted with EMPTY_BYTES instead of sessionKey.
     */
    private void sendKeyCommand() {
        byte[] command = new byte[]{0};
        byte[] command_data = new byte[]{(byte)-32};
        List<byte[]> payload_buffer = new ArrayList<>();
        payload_buffer.add(EMPTY_BYTES);
        payload_buffer.add(command);
        payload_buffer.add(command_data);
        byte[] encrypted = SecretDecryptor.encrypt(DEFAULT_KEY, EMPTY_BYTES);
        int encryption_length = encrypted.length;
        payload_buffer.add(ByteUtils.intToBytes(encryption_length));
        payload_buffer.add(encrypted);

        byte[] allpayload = ByteUtils.concat(payload_buffer);
        // checksum: sum of all bytes modulo 256
        int payload_sum = 0;
        for (byte b : allpayload) {
            payload_sum += b & 255;
        }
        int int_result = payload_sum % 256;
        byte[] int_bytes = {(byte)int_result};
        allpayload = ByteUtils.concat(allpayload, int_bytes);
        L.d(TAG, "config: cmd = " + ByteUtils.toHexString(allpayload));
        sendPayload(allpayload);
    }


    /**
     * Polls the cloud by token. It queries the first online success device, retries every
     * RETRY_DELAY_MS otherwise, and fails only on an EXPIRE error or the overall timeout.
     */
    private void checkResult() {
        L.i(TAG, "checkResult: ");
        // Tokens of at least 10 characters are cut to characters 2 to 9; for example,
        // "AY12345678xyz" becomes "12345678". Shorter tokens are sent whole.
        String sub_token = token.length() >= 10 ? token.substring(2, 10) : token;
        tokenChecker.requestDeviceToken(sub_token, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, ConfigDevResp configDevResp, String s) {
                handleTokenSuccess(businessResponse, configDevResp, s);
            }
            @Override
            public void onFailure(BusinessResponse businessResponse, ConfigDevResp e, String s) {
                handleTokenFailure(businessResponse, e, s);
            }

            void handleTokenSuccess(BusinessResponse businessResponse, ConfigDevResp configDevResp, String s) {
                if (isIdle()) return;
                // A null list is treated as empty, which leads to another poll.
                ArrayList<GwDevResp> gwDevResps = configDevResp.getSuccessDevices();
                if (gwDevResps == null) {
                    gwDevResps = new ArrayList<>();
                }
                L.i(TAG, "onCheckResult  size = " + gwDevResps.size());
                if (gwDevResps.size() > 0) {
                    // Only the first success device is considered. If it is offline, the poll
                    // repeats after RETRY_DELAY_MS.
                    if (gwDevResps.get(0).isOnline) {
                        queryDevice(gwDevResps.get(0).getId());
                        return;
                    }else{
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                    }
                }
                handler.postDelayed(checkResultTask, RETRY_DELAY_MS);
            }

            void handleTokenFailure(BusinessResponse businessResponse, ConfigDevResp e, String s) {
                if (isIdle()) return;
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");
                // Only the EXPIRE error code ends the run, with code 108; every other failure
                // schedules another poll.
                if (!TextUtils.equals(businessResponse.getErrorCode(),"EXPIRE")) {
                    handler.postDelayed(checkResultTask, RETRY_DELAY_MS);
                } else {
                    errorCode = "108";
                    notifyError("token check error msg = " + businessResponse.getErrorMsg() + ", code = " + businessResponse.getErrorCode());
                }
            }
        });
    }



    /**
     * Does nothing when the queue is null or empty, which is how a one-write payload or the final
     * chunk ends the chain.
     */
    private void sendNextPendingPacket() {
        if (pendingPackets != null && pendingPackets.size() > 0) {
            byte[] pkt = pendingPackets.remove(0);
            writePacket(pkt);
        }
    }

    private boolean isIdle() {
        return status.get() == STATUS_IDLE;
    }



    /**
     * Reports through the listener whether the read returned code 0, together with the value. The
     * return value is 0 regardless of the outcome.
     */
    @Override
    public int readRssi(BleRssiListener rssiListener) {
        BleClientManager.getInstance().getClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            public void onRssiRead(int i, Integer i2) {
                if(rssiListener != null){
                    rssiListener.onResult(i == 0,i2);
                }
            }

            @Override
            public void onResponse(int code, Integer data) {
                onRssiRead(code,data);
            }
        });
        return 0;
    }

    @Override
    public String getDevId() {
        return pairBean.devId;
    }

    /**
     * A data channel is not offered by this controller; the listener is told so at once.
     */
    @Override
    public void startDataChannel(DataChannelListener dataChannelListener) {
        dataChannelListener.onFail(-1,"not support");
    }

    /**
     * Null and already-registered listeners are ignored. The list is copy-on-write, so adding
     * during notification is permitted.
     */
    @Override
    public void setConfigListener(ConfigListener configListener) {
        if (configListener != null && !listeners.contains(configListener)) {
            listeners.add(configListener);
        }
    }

    @Override
    public void connect(boolean forceSearch, boolean isGwStandbyMode, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, Map<String, Object> params) {
        pairBean.address = address;
        pairBean.deviceType = deviceType;
        pairBean.loginKey = loginKey;
        pairBean.devId = devId;
        // The device counts as paired when a non-empty devId was passed in.
        pairBean.isPaired = !TextUtils.isEmpty(pairBean.devId);
        pairBean.uuid = uuid;
        pairBean.productId = productId;
        pairBean.devName = devName;
        pairBean.params = params;
    }

    @Override
    public int getDeviceType() {
        return pairBean.deviceType;
    }

    /**
     * Reads ssid, password, token and mac from pairBean.params, validates them and opens the GATT
     * connection.
     */
    @Override
    public void start() {
        L.d(TAG, "connectDevice() called " + this + ",address = " + pairBean.address);
        // A second start during a running session is ignored rather than restarted.
        if (status.get() == STATUS_CONFIGURING) {
            L.e(TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }

        String ssid = "";
        String password = "";
        String token ="";
        String bssid = "";
        if(pairBean.params!=null){
            // A missing key yields null, which the ssid and token check below catches; a value
            // that is not a String would throw ClassCastException.
            ssid = (String) pairBean.params.get("ssid");
            password = (String) pairBean.params.get("password");
            token = (String) pairBean.params.get("token");
            bssid = (String) pairBean.params.get("mac");
        }

        // Missing ssid or token fails immediately. Status is still idle, so listeners get the
        // error while errorCode keeps its previous value.
        if(TextUtils.isEmpty(ssid) || TextUtils.isEmpty(token)){
            notifyError("param error");
            return;
        }
        // An open network can omit the password, so null becomes an empty string for the JSON
        // body.
        if(password == null){
            password = "";
        }
        this.token = token;
        this.ssid = ssid;
        this.password = password;

        // With no address, only a log line is written; status stays idle and listeners are not
        // told.
        if (!TextUtils.isEmpty(pairBean.address)) {
            connectGatt();
        }else{
            L.e(TAG, "checkAddress: address is null,");
        }
    }

    /**
     * Drops the link without changing status, so a running session continues toward its timeout or
     * polling.
     */
    @Override
    public void disconnect() {
        BleClientManager.getInstance().getClient().disconnect(pairBean.address);
    }


    @Override
    public boolean isConnected() {
        // Always false; connection state is not tracked by this controller.
        return false;
    }

    @Override
    public boolean isConfiguring() {
        return status.get() == STATUS_CONFIGURING;
    }

    @Override
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    @Override
    public String getTag() {
        return pairBean.devName;
    }

    /**
     * Cancelling is reported to listeners as an error with code 100.
     */
    @Override
    public void stopConfig() {
        errorCode = "100";
        notifyError("cancel config");
    }

    /**
     * Delegates to reset, so unbind always reports "not support".
     */
    @Override
    public void unbind(IResultCallback iResultCallback) {
        reset(iResultCallback);
    }

    /**
     * A new, empty bean is returned on every call.
     */
    @Override
    public BLEDpResponseBean getDpResponse() {
        return new BLEDpResponseBean();
    }

    @Override
    public void addDataListener(BleDpListener otaListener) {
    }

    @Override
    public void removeDataListener(BleDpListener otaListener) {
    }

    /**
     * Every call reports "not support" to the callback.
     */
    @Override
    public void reset(IResultCallback iResultCallback) {
        iResultCallback.onError("error", "not support");
    }

    @Override
    public void startUpgrade(String s, int i, String s2, OnBleUpgradeListener onBleUpgradeListener) {
        onBleUpgradeListener.onFail("error","not support");
    }

    @Override
    public void publishDps(String s, String s2, IResultCallback iResultCallback) {
        iResultCallback.onError("error","not support");
    }

    @Override
    public void uploadCachedDps() {
    }

    @Override
    public void stopDataChannel() {
    }
}
