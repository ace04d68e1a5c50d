/*
 * Drives one BLE device through connect, characteristic check, notify setup, key exchange and
 * pairing, with each step posted as a numbered message to a main-looper handler whose
 * handleMessage picks the next step or an error exit. configure must run first to fill pairBean
 * and register the link listener, then connectDevice queues the caller's callback and starts the
 * GATT connect. Device replies arrive through the notify callback and are parsed: device-info and
 * pair replies advance the handshake, others go to the subclass through onReply. Outgoing commands
 * pass through the BleWriteThread queue, which writes with writeFrame or writeFrameNoResponse and
 * learns each result through finishWrite.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply onReply for replies other than device info and pair, and
 * onDisconnectAfterConnected for drops of an established link.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BaseConnect implements Handler.Callback, BleControllerApi, BleDeviceApi {
    private static final String LOG_TAG = "tyble_V2WIFIBaseConnect";

    /**
     * The write thread is started here, so queued requests can run as soon as a connection exists;
     * release stops it.
     */
    BaseConnect() {
        // Field initializers run before this body, so commandQueue and handler already exist here.
        commandQueue.start();
        pairBean = new PairBean();
        packetParser = new PacketParser(this);
    }

    /**
     * Status and the connecting flag are set before the async connect, so a concurrent
     * connectDevice waits instead of connecting twice and the link listener does not post 208
     * during the attempt.
     */
    private void connectGatt() {
        log("connectToGatt: ");
        status.set(STATUS_CONNECTING);
        connecting = true;
        connectTime = System.currentTimeMillis();
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3000)
                .build();
        BleClientManager.getInstance().getClient().connect(pairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                onConnectResult(code, data);
            }

            // Only a null profile counts as failure here; the code argument is logged but not
            // checked.
            public void onConnectResult(int code, BleGattProfile data) {
                L.d( LOG_TAG, "connect onResponse code " + code);
                // The write queue is reset on every connect result, success or failure.
                commandQueue.reset();
                connectTime = System.currentTimeMillis();
                // Cleared here so that any later link drop is reported through message 208.
                BaseConnect.this.connecting = false;

                if (data == null) {
                    // Message 200 goes to onConnectError, which disconnects and fails all queued
                    // callbacks.
                    handler.sendEmptyMessage(200);
                } else {
                    initRemoteDeviceData(data.getServices());

                }

            }
        });
    }

    /**
     * Sets bit 0 for the notify characteristic and bit 1 for the write characteristic, across
     * every service, matching on characteristic UUID only. Example: only the notify one found
     * gives flag 1, 1 & 3 is not 3, so 201 fails the connect; both found give 3, so 202 enables
     * notify 200 ms later.
     */
    private void initRemoteDeviceData(List<BleGattService> services) {
        int flag = 0;
        for (BleGattService service : services) {
            for (BleGattCharacter character : service.getCharacters()) {
                if (character.getUuid().equals(BleGattUuids.NOTIFY_CHARACTERISTIC_UUID)) {
                    flag |= 1;
                } else if (character.getUuid().equals(BleGattUuids.CHARACTERISTIC_UUID)) {
                    flag |= 1 << 1;
                }
            }
        }


        // both the notify and the write characteristic must be present
        if ((flag & 3) == 3) {
            L.d(LOG_TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            handler.sendEmptyMessageDelayed(202, 200);
        } else {
            L.d(LOG_TAG, "initRemoteDeviceData ... data error.");
            handler.sendEmptyMessage(201);
        }
    }

    /**
     * A null parse result is dropped with nothing dispatched.
     */
    private void handleReceived(byte[] data) {
        log("received: " + ByteUtils.toHexString(data));
        Ret ret = packetParser.parse(data);
        if (ret != null) {
            log("[parsed] " + ret);
            dealWithResponse(ret);
        }
    }

    /**
     * Registered per address in configure and unregistered in release; it runs outside the
     * handler, so it reports to the handshake only by posting messages.
     */
    private final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int mStatus) {
            log("onConnectStatusChanged mac " + mac + " mStatus " + mStatus + ", mStatus = " + status.get() + ", this " + this);
            // 32: the device got disconnected
            if (mStatus == 32) {
                // Only a link that had reached STATUS_CONNECTED calls onDisconnectAfterConnected. A drop during
                // connecting does not.
                if (status.get() == STATUS_CONNECTED) {
                    status.set(STATUS_DISCONNECTED);
                    onDisconnectAfterConnected();
                }
                // While a connect attempt is pending its own result handles the drop; otherwise
                // 208 fails queued callbacks without a further disconnect call.
                if (!connecting) {
                    handler.sendEmptyMessage(208);
                }
            }
        }
    };

    /**
     * The result comes back through notifyResponse, which posts 204 to continue or 203 to fail.
     */
    private void enableNotify() {
        BleClientManager.getInstance().getClient().notify(pairBean.address, BleGattUuids.NOTIFY_SERVICE_UUID, BleGattUuids.NOTIFY_CHARACTERISTIC_UUID, notifyResponse);
    }

    /**
     * Status moves to CONNECTING in connectGatt, CONNECTED in notifyConnectSuccess, and
     * DISCONNECTED on error, disconnect or release.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_DISCONNECTED = 3;

    // send command
    private void sendCommand(byte[] key, byte[] secret, int function) {

        // Builds a code 0 command with no data, carrying the key, secret and encrypt type chosen
        // by fetchAuthKey. The callback only logs; the handshake advances when the device's code 0
        // reply is parsed in dealWithResponse.
        BleCommand cmd = new BleCommand.Builder()
                .setSn(0)
                .setCode(0)
                .setData(new byte[0])
                .setLength(0)
                .setKey(key)
                .setSecret(secret)
                .setEncryptType(function)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }
                })
                .build();

        sendRequest(cmd);
    }


    /**
     * Built with this instance so the worker can write each queued request through writeFrame or
     * writeFrameNoResponse.
     */
    private BleWriteThread commandQueue = new BleWriteThread(this);

    /**
     * The link is disconnected before callbacks hear of the error, unlike the 208 path.
     */
    private void onConnectError(int code) {
        L.d(LOG_TAG, "onConnectError() called with: code = [" + code + "], disconnect address = " + pairBean.address);
        BleClientManager.getInstance().getClient().disconnect(pairBean.address);
        notifyConnectError(code);
    }

    private final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(CONNECT_SERVICE_NOTIFY_SUCCESS);
            } else {
                handler.sendEmptyMessage(CONNECT_SERVICE_NOTIFY_ERROR);
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            // Every notification goes to the parser, whatever service and characteristic it came
            // from.
            handleReceived(value);
        }
    };

    /**
     * Code 0 (device info) stores the device's version, srand and auth key data, then 117 sends
     * the pair command; a failed or wrong-typed reply posts 101, which fails the connect. Code 1
     * (pair) posts 108 for success or 107 for a refused bind.
     */
    private void dealWithResponse(Ret ret) {
        int code = ret.code;

        switch (code) {
            case 0: // device info reply
                if (ret.reps.success()) {
                    if (ret.reps instanceof DeviceInfoRep) {
                        DeviceInfoRep rep = (DeviceInfoRep) ret.reps;
                        pairBean.dv = rep.deviceVersion;
                        pairBean.pv = rep.protocolVersion;
                        pairBean.srand = rep.srand;
                        pairBean.authKey = rep.authKey;
                        pairBean.oldDevId = rep.devId;
                        pairBean.newAuthKey = rep.newAuthKey;
                        pairBean.isNoConfig();
                        handler.sendEmptyMessage(117);
                    } else {
                        handler.sendEmptyMessage(101);
                    }
                } else {
                    handler.sendEmptyMessage(101);
                }
                break;
            case 1: // pair reply
                if (!ret.reps.success()) {
                    // A failed pair parse only logs; no step or error message is posted.
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
                } else if (!(ret.reps instanceof PairRep)) {
                    // other replies are ignored here
                } else {
                    if (((PairRep) ret.reps).bindStatus) {
                        L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR  bind success");
                        // Set before 108 so pairBean already shows paired when callbacks hear of
                        // success.
                        pairBean.isPaired = true;
                        handler.sendEmptyMessage(108);
                    } else {
                        L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR bind fail");
                        handler.sendEmptyMessage(107);
                    }
                }
                break;
            default:
                // Every other reply code goes to the subclass.
                onReply(ret);
        }
    }

    abstract void onReply(Ret ret);

    /**
     * Returns empty, not null, when no server auth key is held, such as after a failed key
     * request.
     */
    private byte[] getServerAuthKeyBytes() {
        log("getSecretKey1() called");
        if (!TextUtils.isEmpty(pairBean.serverAuthKey)) {
            return StringUtils.getBytes(pairBean.serverAuthKey);
        }
        return new byte[0];
    }

    /**
     * A request with no characteristic gets the default service and write characteristic; one that
     * already names a characteristic keeps its own service. The request is only queued here.
     */
    void sendRequest(XRequest request) {
        if (request.getCharacteristicUuid() == null) {
            request.setServiceUuid(BleGattUuids.SERVICE_UUID);
            request.setCharacteristicUuid(BleGattUuids.CHARACTERISTIC_UUID);
        }
        commandQueue.addRequest(request);
    }

    /**
     * Runs a copy of the callback list, then empties the list, so each callback hears one outcome
     * and a later connectDevice must pass its callback again.
     */
    private void notifyConnectSuccess() {
        log("notifyConnectSuccess , connectCallbacks size = " + callbacks.size());
        connectTime = System.currentTimeMillis();
        status.set(STATUS_CONNECTED);
        synchronized (callbacks) {
            List<ConnectCallback> callbacksCopy = new ArrayList<>(callbacks);
            for (ConnectCallback callback : callbacksCopy) {
                callback.onSuccess();
            }
            callbacksCopy.clear();
            callbacks.clear();
        }
    }

    /**
     * The status code is turned by BleStatusCodes into the title and message each callback gets.
     */
    private void notifyConnectError(int code) {
        log("notifyConnectError() called with: code = [" + code + "], msg = [" + BleStatusCodes.describe(code) + "], disconnect address = " + pairBean.address);
        status.set(STATUS_DISCONNECTED);
        synchronized (callbacks) {
            List<ConnectCallback> callbacksCopy = new ArrayList<>(callbacks);
            for (ConnectCallback callback : callbacksCopy) {
                callback.onError(BleStatusCodes.toConfigCode(code), BleStatusCodes.describeWithHint(code));
            }
            callbacksCopy.clear();
            callbacks.clear();
        }
    }

    private static final int CONNECT_SERVICE_NOTIFY_SUCCESS = 204;
    private static final int CONNECT_SERVICE_NOTIFY_ERROR = 203;

    /**
     * connectDevice checks contains before adding, so one callback is queued at most once.
     */
    private final List<ConnectCallback> callbacks = new CopyOnWriteArrayList<>();

    public interface ConnectCallback {
        void onSuccess();

        void onError(String errorTitle, String errorMessage);
    }

    /**
     * Built on the main looper, so every posted handshake step and the callback calls it makes run
     * on the main thread.
     */
    protected SafeHandler handler = new SafeHandler(Looper.getMainLooper(), this);
    /**
     * Filled with the server's details when it answers DEVICE_ALREADY_BIND; reset to null at the
     * start of each server key request.
     */
    ConfigErrorBean errorBean = null;
    long connectTime = 0;
    /**
     * True only between connectGatt and its connect result.
     */
    private boolean connecting = false;
    private AtomicInteger status = new AtomicInteger(STATUS_IDLE);
    private PacketParser packetParser;

    BleBusiness business = new BleBusiness();

    /**
     * Runs once notify is enabled. When isNoConfig holds, the server auth key is fetched by uuid
     * and sent as encrypt type 1 with the server's random as secret; otherwise the login key
     * digest is sent as type 4 without a secret.
     */
    private void fetchAuthKey() {
        if (pairBean.isNoConfig()) {
            errorBean = null;
            business.requestAuthKey(pairBean.uuid, new Business.ResultListener<AuthKeyBean>() {

                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    handleAuthKeyFailure(businessResponse, s, s2);
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    handleAuthKeySuccess(businessResponse, s, s2);
                }

                public void handleAuthKeyFailure(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    log("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    pairBean.serverAuthKey = "";
                    // The cleared key makes later type 1 keys empty; 110 fails the connect.
                    handler.sendEmptyMessage(110);
                }

                public void handleAuthKeySuccess(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    log("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + s + "], s2 = [" + s2 + "]");
                    // A reply that lands after the attempt failed or was released is ignored.
                    if (status.get() != STATUS_CONNECTING) {
                        return;
                    }
                    if (TextUtils.equals(s.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                        errorBean = new ConfigErrorBean();
                        errorBean.devId = s.getDevId();
                        errorBean.errorCode = s.getErrorCode();
                        errorBean.errorMsg = s.getErrorMsg();
                        errorBean.iconUrl = s.getIconUrl();
                        errorBean.name = s.getName();
                        // Message 114 fails the connect; errorBean keeps the bound device's
                        // details.
                        handler.sendEmptyMessage(114);
                    } else {
                        pairBean.serverAuthKey = s.encryptedAuthKey;
                        sendCommand(getServerAuthKeyBytes(), StringUtils.getBytes(s.random), 1);
                    }
                }
            });
        } else {
            sendCommand(getLoginKeySecretKey(), null, 4);
        }
    }

    /**
     * Needs srand and authKey from the device-info reply; before that it returns empty. The base
     * key is the server auth key when newAuthKey is set, else the digest of authKey; the result is
     * the digest of that base key followed by srand.
     */
    private byte[] buildDeviceAuthKey() {
        log("getSecretKey2() called");
        if (pairBean.srand != null && pairBean.authKey != null) {
            byte[] key;
            if (pairBean.newAuthKey) {
                key = getServerAuthKeyBytes();
            } else {
                key = PacketCodec.digestOrRandom(pairBean.authKey.getBytes());
            }
            byte[] data = ByteUtils.concat(key, pairBean.srand);
            return PacketCodec.digestOrRandom(data);
        }
        return new byte[0];
    }

    /**
     * Key type 3 is always an empty array.
     */
    private byte[] getEmptySecretKey() {
        log("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Empty when no login key is configured, else the digest of its bytes.
     */
    private byte[] getLoginKeySecretKey() {
        log("[secretKey]getSecretKey4");
        if (TextUtils.isEmpty(pairBean.loginKey)) {
            return new byte[0];
        }
        return PacketCodec.digestOrRandom(StringUtils.getBytes(pairBean.loginKey));
    }

    /**
     * The payload is the id bytes followed by login key and devId. A 20-character uuid is encoded
     * and padded with 0xff to 16 bytes: an encoded length of 12 gets 4 bytes of 0xff, and 16 or
     * more gets none. Any other uuid is sent as its raw bytes.
     */
    private void sendPairCommand() {
        byte[] mac;
        if (pairBean.uuid.length() == 20) {
            mac = BleNameCodec.encode(pairBean.uuid);
            int length = 16 - mac.length;
            if (length > 0) {
                byte[] buf = new byte[length];
                Arrays.fill(buf, (byte) 0xff);
                mac = ByteUtils.concat(mac, buf);
            }
        } else {
            mac = StringUtils.getBytes(pairBean.uuid);
        }

        byte[] loginKey;
        byte[] devId;
        if (pairBean.isNoConfig()) {
            // When isNoConfig holds, 6 zero bytes and 22 zero bytes stand in for login key and
            // devId.
            loginKey = new byte[6];
            devId = new byte[22];
            Arrays.fill(loginKey, (byte) 0);
            Arrays.fill(devId, (byte) 0);
        } else {
            loginKey = StringUtils.getBytes(pairBean.loginKey);
            devId = StringUtils.getBytes(pairBean.devId);
        }

        List<byte[]> list = new ArrayList<>();
        list.add(mac);
        list.add(loginKey);
        list.add(devId);
        byte[] payload = ByteUtils.concat(list);
        // On a null concat nothing is sent or posted, so the handshake does not advance.
        if (payload == null) {
            return;
        }

        BleCommand cmd;
        // The two branches match getSecretKey types 2 and 5: the device auth key for the
        // isNoConfig case, else the srand key.
        if (pairBean.isNoConfig()) {
            cmd = new BleCommand.Builder()
                    .setSn(0)
                    .setCode(1)
                    .setData(payload)
                    .setLength(payload.length)
                    .setKey(buildDeviceAuthKey())
                    .setEncryptType(2)
                    .setCallback(new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(LOG_TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception e) {
                            L.e(LOG_TAG, "onError: " + e.getMessage());
                        }
                    })
                    .build();
        } else {
            cmd = new BleCommand.Builder()
                    .setSn(0)
                    .setCode(1)
                    .setData(payload)
                    .setLength(payload.length)
                    .setKey(getSrandSecretKey())
                    .setEncryptType(5)
                    .setCallback(new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(LOG_TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception e) {
                            L.e(LOG_TAG, "onError: " + e.getMessage());
                        }
                    })
                    .build();
        }

        sendRequest(cmd);
    }

    /**
     * Each line goes both to the platform log and to the per-address log in BleLogRegistry.
     */
    void log(String string) {
        L.i(LOG_TAG, "Log[" + string + "]");
        BleLogRegistry.INSTANCE.appendLog(pairBean.address, string);
    }

    /**
     * Holds the handshake state shared by all steps: configured values plus what the device and
     * server return.
     */
    PairBean pairBean;

    /**
     * An empty address fails at once through 200. A running attempt is joined: the callback is
     * told when it ends. A held, live link reports success at once on the caller's thread; any
     * other state starts a new connect.
     */
    void connectDevice(ConnectCallback callback) {
        log("connectDevicePhy() called " + this + ",address = " + pairBean.address + ",callbacks size = " + callbacks.size());
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        if (TextUtils.isEmpty(pairBean.address)) {
            handler.sendEmptyMessage(200);
        } else {
            if (status.get() == STATUS_CONNECTING) {
                /**
                 * 1. 正在配置
                 * 2. 正在连接
                 */
                log("connectDevice: already for STATUS_CONFIG_ING");
            } else if (status.get() == STATUS_CONNECTED && isGattConnected()) {
                notifyConnectSuccess();
            } else {
                connectGatt();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message numbers are logged with their BleStatusCodes text.
        log("handleMessage:base msg.what = " + msg.what + ", codeMsg = " + BleStatusCodes.describe(msg.what));
        switch (msg.what) {
            // Each of these exits calls onConnectError, which disconnects before failing the
            // callbacks.
            case 200:
            case 110:
            case 101:
            case 114:
            case CONNECT_SERVICE_NOTIFY_ERROR:
            case 201:
            case 107:
            case 207:
                onConnectError(msg.what);
                break;
            // Posted by the link listener after a drop, when the link is already down, so
            // callbacks are failed without a disconnect call.
            case 208:
                notifyConnectError(msg.what);
                break;
            case CONNECT_SERVICE_NOTIFY_SUCCESS:
                fetchAuthKey();
                break;
            case 117:
                sendPairCommand();
                break;
            case 108:
                notifyConnectSuccess();
                break;
            case 202:
                enableNotify();
                break;
            default:
                break;
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    /**
     * Pending handshake messages are removed first, so no step runs after release. The write
     * thread is stopped last, as a released instance is not used again.
     */
    void release() {
        status.set(STATUS_DISCONNECTED);
        handler.removeCallbacksAndMessages(null);
        BleClientManager.getInstance().getClient().disconnect(pairBean.address);
        // Unregistering stops the listener from posting drops for this instance.
        BleClientManager.getInstance().getClient().unregisterConnectStatusListener(pairBean.address, connectStatusListener);
        commandQueue.stopWorker();
    }

    /**
     * Called on the listener's thread when a CONNECTED link drops, before 208 is posted.
     */
    abstract void onDisconnectAfterConnected();

    /**
     * Must run before connectDevice, since the address and keys it stores drive every later step;
     * isPaired is derived from whether devId is non-empty.
     */
    public void configure(String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, Map<String, Object> params) {
        pairBean.address = address;
        pairBean.deviceType = deviceType;
        pairBean.loginKey = loginKey;
        pairBean.devId = devId;
        pairBean.isPaired = !TextUtils.isEmpty(pairBean.devId);
        pairBean.uuid = uuid;
        pairBean.productId = productId;
        pairBean.devName = devName;
        pairBean.params = params;
        BleClientManager.getInstance().getClient().registerConnectStatusListener(pairBean.address, connectStatusListener);
    }

    /**
     * Drops queued callbacks without telling them of any outcome.
     */
    public void clearCallbacks() {
        callbacks.clear();
    }

    @Override
    public boolean writeFrame(UUID service, UUID character, final byte[] frame) {
        if (TextUtils.isEmpty(pairBean.address) || service == null || character == null) {
            return false;
        }
        if (!isGattConnected()) {
            return false;
        }

        BleClientManager.getInstance().getClient().write(pairBean.address, service, character, frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                log("writeFrame frame =[" + ByteUtils.toHexString(frame) + "] response code = " + code);
                commandQueue.finishWrite(code == 0);
            }
        });
        return true;
    }

    /**
     * Unlike release, the link listener stays registered and the write thread keeps running, so
     * connectDevice can be called again.
     */
    void disconnect() {
        status.set(STATUS_DISCONNECTED);
        handler.removeCallbacksAndMessages(null);
        BleClientManager.getInstance().getClient().disconnect(pairBean.address);
    }

    @Override
    public void checkStateLock() {
        // Only logs the link state; nothing is changed.
        L.d(LOG_TAG, "checkStateLock: isConnected = " + isGattConnected());
    }

    boolean isGattConnected() {
        // Compares the client's status for the address with the value of STATUS_CONNECTED.
        return BleClientManager.getInstance().getClient().getConnectStatus(pairBean.address) == STATUS_CONNECTED;
    }

    @Override
    public byte[] getSecretKey(int type) {
        if (type == 1) {                   // Used to get device info
            return getServerAuthKeyBytes();
        } else if (type == 2) {             // used to pair
            return buildDeviceAuthKey();
        } else if (type == 3) {
            return getEmptySecretKey();
        } else if (type == 4) {
            return getLoginKeySecretKey();
        }else if(type == 5){
            return getSrandSecretKey();
        }
        return null;
    }

    /**
     * The digest of the login key bytes followed by srand; empty until both are present.
     */
    byte[] getSrandSecretKey() {
        log("[secretKey]getSecretKey5");
        if (!TextUtils.isEmpty(pairBean.loginKey) && pairBean.srand != null) {
            return PacketCodec.digestOrRandom(ByteUtils.concat(StringUtils.getBytes(pairBean.loginKey), pairBean.srand));
        }
        return new byte[0];
    }

    @Override
    public boolean writeFrameNoResponse(UUID service, UUID character, final byte[] frame) {
        L.v(LOG_TAG, "writeFrame frame =[" + ByteUtils.toHexString(frame) + "],character = " + character);
        if (TextUtils.isEmpty(pairBean.address) || service == null || character == null) {
            return false;
        }
        if (!isGattConnected()) {
            return false;
        }

        BleClientManager.getInstance().getClient().writeNoRsp(pairBean.address, service, character, frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(LOG_TAG, "onResponse: code = " + code);
                commandQueue.finishWrite(code == 0);
            }
        });
        return true;
    }
}
