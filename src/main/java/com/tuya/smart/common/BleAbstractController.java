/*
 * Drives one BLE device through connect, configuration, pairing and firmware upgrade as a state
 * machine built on numbered messages. connect() stores the target in pairInfo and start() opens
 * the GATT link. Callbacks from the BLE client, from cloud calls and from subclasses post message
 * codes to a main-looper handler, and handleMessage maps each code either to the next step or to
 * disconnectWithError. On the shown success path, discovery leads to config notify (202), then
 * data notify (204), then 205, which starts the subclass configuration; registration (102),
 * activation (104), query (106) and pairing (117) follow in turn. mStatus, isConfigMode, mBound
 * and pairInfo are shared by every step, and each outgoing frame reports its outcome to the
 * BleWriteThread through finishWrite.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleConfigStatHelper;
import com.tuya.sdk.ble.core.analysis.BleConnectStatHelper;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(18)
public abstract class BleAbstractController implements Handler.Callback, BleConnectApi, BleDeviceApi {

    private static final String TAG = "tyble_AbsController";

    /**
     * Delay for message 111, which connectToGatt posts. Success, failure and disconnect all remove
     * it, so it fires only if none of them happens within 60 s, and the device is then torn down
     * with code 111.
     */
    private static final long CONFIG_TIMEOUT = 60 * 1000L;

    /**
     * Progress watchdog for an upgrade. Each upgradePercent call reposts 307 this far ahead, so 15
     * s with no progress report makes handleMessage call upgradeFail.
     */
    private static final long UPGRADE_PERCENT_TIMEOUT = 15 * 1000L;

    /**
     * Used in two places: as the GATT connect timeout option (10000 ms, cast to int) and as the
     * delay of message 121, which is armed when the configuration step starts.
     */
    private static final long CONNECT_TIMEOUT = 10 * 1000L;

    /**
     * mStatus holds only these four values. STATE_FAIL is set by every error or disconnect report,
     * and start() handles it like STATE_IDLE by reconnecting.
     */
    private static final int STATE_IDLE = 0;

    private static final int STATE_CONNECTING = 1;

    private static final int STATE_CONNECTED = 2;

    /**
     * writeWithRetry resends while retry is below this value. Counting from 0, that gives one
     * first write plus three resends, four attempts in all, before it reports failure.
     */
    private static final int MAX_RETRY = 3;

    private static final int STATE_FAIL = 3;

    /**
     * Config listeners, added only through setConfigListener, which ignores nulls and duplicates.
     * Every notify method loops over a snapshot copy made under a lock on this list.
     */
    private final List<ConfigListener> connectListeners = new CopyOnWriteArrayList<>();

    private final List<BleDpListener> dpListeners = new CopyOnWriteArrayList<>();

    /**
     * Bound to the main looper and protected, so subclasses post their steps here and every step
     * runs on the main thread.
     */
    protected SafeHandler handler;

    /**
     * Set only by activeDevice when the server answers DEVICE_ALREADY_BIND. notifyConfigError
     * hands it to each listener's onError and then clears it, so it is delivered once.
     */
    ConfigErrorBean configError = null;

    /**
     * Updated when a connect starts, when the connect response arrives and when configuration
     * succeeds. getLastActiveTime returns it.
     */
    long lastConnectTime = 0L;

    /**
     * Chooses what upgradeSuccess does afterwards. 0 disconnects the device, 1 uploads the
     * firmware versions, and any other value does neither.
     */
    private int upgradeMode = 0;

    private OnBleUpgradeListener upgradeListener;

    /**
     * Stops a second OTA session from starting. upgradeSuccess and upgradeFail clear it, and
     * notifyDisconnect checks it so that a link lost during an upgrade counts as a failed upgrade.
     */
    private AtomicBoolean inOta = new AtomicBoolean(false);

    /**
     * Registered in connect() and unregistered in release(). A drop is reported only when no
     * connect attempt is in flight and no failure has already been reported, so one loss never
     * produces a second CONNECT_BREAK after notifyConfigError.
     */
    private final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String address, int status) {
            L.i(TAG, "onConnectStatusChanged mac " + address + " mStatus " + status + ", isConnect = " + isConnecting + ", mStatus = " + mStatus.get() + ", this " + this);
            logConnect("onConnectStatusChanged mac " + address + " mStatus " + status + ", isConnect = " + isConnecting + ", mStatus = " + mStatus.get() + ", this " + this);
            // 32: disconnected
            if (status == 32 && !isConnecting && mStatus.get() != STATE_FAIL) {
                notifyDisconnect();
            }
        }
    };

    /**
     * Step codes for dispatchStep. The onPaired step uses the bare literal 3 instead of a named
     * constant.
     */
    private static final int OP_START_CONFIG = 1;

    private static final int OP_START_PAIR = 2;

    private static final int OP_START_OTA = 4;

    /**
     * True when connectToGatt starts without a devId, meaning a new device is being configured. It
     * chooses between the config and connect statistics, and the first success or failure report
     * clears it.
     */
    private AtomicBoolean isConfigMode = new AtomicBoolean(false);

    BleBusiness business = new BleBusiness();

    /**
     * Target address, ids, keys and flags of the current device. connect() overwrites it and every
     * step reads or updates it.
     */
    PairBean pairInfo;

    private BleWriteThread sender;

    /**
     * Atomic state read by start, isConnected and isConfiguring. The listed private methods change
     * it: connectToGatt, notifyConfigSuccess, notifyConfigError and notifyDisconnect.
     */
    private AtomicInteger mStatus = new AtomicInteger(STATE_IDLE);

    /**
     * True from connectToGatt until the connect response arrives. While it is true, the status
     * listener does not report disconnects.
     */
    private boolean isConnecting = false;

    /**
     * Set only after activation succeeds. unbindDevice removes the device from the cloud only
     * while this is true, and message 108 clears it so a configured device is kept.
     */
    private boolean mBound = false;

    /**
     * Bit 1 marks config notify, bit 2 config write, bit 4 data write and bit 8 data notify, all
     * as found during service discovery.
     */
    private int mFlags = 0;

    DpsCache mCache;

    /**
     * Data-channel notifications. Once enabled, code 0 posts 205, which starts configuration; any
     * other code posts 203, which disconnects. Incoming frames go to the subclass handleFrame.
     */
    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            handleFrame(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(205);
            } else {
                handler.sendEmptyMessage(203);
            }
        }
    };

    /**
     * Config-channel notifications. Enabling succeeds with 204, which moves on to enabling the
     * data channel; a failure posts 203. Frames go to handleFrame just as on the data channel.
     */
    private BleNotifyResponse configNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            handleFrame(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(204);
            } else {
                handler.sendEmptyMessage(203);
            }
        }
    };

    /**
     * Handler runs on the main looper, so handleMessage and every step it dispatches run on the
     * main thread; the write thread is started once here and runs until release.
     */
    BleAbstractController() {
        handler = new SafeHandler(Looper.getMainLooper(), this);
        sender = new BleWriteThread(this);
        sender.start();
        pairInfo = new PairBean();
        mCache = new DpsCache(handler);
    }

    private void sendMessage(int msg) {
        handler.sendEmptyMessage(msg);
    }

    /**
     * Single failure path. It cancels both timeouts, marks FAIL, records stats and then tells each
     * listener onError followed by CONNECT_BREAK.
     */
    private void notifyConfigError(final int code, final String msg) {
        L.e(TAG, "notifyConfigError  code = " + code + ", msg = " + msg + ", listener size = " + connectListeners.size());
        handler.removeMessages(111);
        handler.removeMessages(121);
        logConnect("onErrorPrint() called with: code = [" + code + "], disconnect address = " + pairInfo.address);
        // STATE_FAIL is set before listeners run. isConfiguring then returns false, so late
        // register or activate results are dropped.
        mStatus.set(STATE_FAIL);
        if (isConfigMode.get()) {
            BleConfigStatHelper.INSTANCE.configStatFail(pairInfo.uuid, pairInfo.productId, code, msg);
            isConfigMode.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatFail(pairInfo.uuid, pairInfo.productId, code, msg);
        }
        int errCode = code;
        // Any failure of a direct connection is reported as 206, and the flag is cleared for the
        // next attempt. For example, a 121 timeout with directly set reaches listeners as
        // toConfigCode(206), while msg still describes 121.
        if (pairInfo.directly) {
            pairInfo.directly = false;
            errCode = 206;
            logConnect("onErrorPrint() CONNECT_DIRECTLY_ERROR  raw msg = [" + msg + "], disconnect address = " + pairInfo.address);

        }
        synchronized (connectListeners) {
            List<ConfigListener> copySet = new ArrayList<>(connectListeners);
            for (ConfigListener configListener : copySet) {
                configListener.onError(pairInfo.devId, pairInfo.uuid, pairInfo.devName, pairInfo.isForce, BleStatusCodes.toConfigCode(errCode), msg, configError);
                configListener.onStatusChanged(pairInfo.devId, "CONNECT_BREAK");
            }
            copySet.clear();
        }
        configError = null;
    }

    /**
     * The retry happens inside the write callback, with retry counting up from 0. Success or the
     * final failure goes to sender.finishWrite exactly once per frame.
     */
    private void writeWithRetry(final int retry, final UUID service, final UUID character, final byte[] value) {
        BleClientManager.getInstance().getClient().writeNoRsp(this.pairInfo.address, service, character, value, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(TAG, "onResponse: code = " + code);
                if (code == 0) {
                    sender.finishWrite(true);
                } else if (retry < MAX_RETRY) {
                    L.e(TAG, "writeNoResponse() called with: retry = [" + retry + "], service = [" + service + "], character = [" + character + "], frame = [" + ByteUtils.toHexString(value) + "]");
                    writeWithRetry(retry + 1, service, character, value);
                } else {
                    sender.finishWrite(false);
                }
            }
        });
    }

    /**
     * Marks CONNECTED and cancels both timeouts, so a late 111 or 121 cannot tear down a working
     * link. It also points the dp cache at this address and devId before listeners hear
     * onConfigSuccess.
     */
    private void notifyConfigSuccess(DeviceBean deviceBean) {
        logConnect("notifyConfigSuccess , listener size = " + connectListeners.size());
        lastConnectTime = System.currentTimeMillis();
        pairInfo.directly = false;
        handler.removeMessages(111);
        handler.removeMessages(121);
        mStatus.set(STATE_CONNECTED);
        mCache.setDevice(pairInfo.address, pairInfo.devId);
        if (isConfigMode.get()) {
            BleConfigStatHelper.INSTANCE.configStatSuccess(pairInfo.uuid, pairInfo.productId);
            isConfigMode.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatSuccess(pairInfo.uuid, pairInfo.productId);
        }
        synchronized (connectListeners) {
            List<ConfigListener> copySet = new ArrayList<>(connectListeners);
            for (ConfigListener configListener : copySet) {
                configListener.onConfigSuccess(pairInfo.uuid, deviceBean);
                configListener.onStatusChanged(pairInfo.devId, "CONNECTED");
            }
            copySet.clear();
        }
    }

    /**
     * Only bits 1 and 2 are required. A device with config notify and config write but no data
     * characteristics gives mFlags 3 and continues. One with config notify and data notify only
     * gives 9, and 9 & 3 = 1, so it fails with 201.
     */
    private void onServicesDiscovered(List<BleGattService> services) {
        L.d(TAG, "discoverServices...");
        // bit flags of the characteristics found on the device
        mFlags = 0;
        for (BleGattService service : services) {
            for (BleGattCharacter character : service.getCharacters()) {
                if (character.getUuid().equals(BleGattUuids.CHAR_CONFIG_NOTIFY)) {
                    mFlags |= 1;
                } else if (character.getUuid().equals(BleGattUuids.CHAR_CONFIG_WRITE)) {
                    mFlags |= 2;
                } else if (character.getUuid().equals(BleGattUuids.CHAR_DATA_WRITE)) {
                    mFlags |= 4;
                } else if (character.getUuid().equals(BleGattUuids.CHAR_DATA_NOTIFY)) {
                    mFlags |= 8;
                }
            }
        }
        if ((mFlags & 3) == 3) {
            L.d(TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            // The config notify is enabled through message 202, posted 200 ms later instead of at
            // once.
            handler.sendEmptyMessageDelayed(202, 200);
        } else {
            L.d(TAG, "initRemoteDeviceData ... data error.");
            handler.sendEmptyMessage(201);
        }
    }

    /**
     * Every progress report pushes the 307 watchdog back another 15 s before the listener sees the
     * percentage.
     */
    private void upgradePercent(int percent) {
        L.i(TAG, "upgradePercent: percent = " + percent);
        handler.removeMessages(307);
        handler.sendEmptyMessageDelayed(307, UPGRADE_PERCENT_TIMEOUT);
        if (upgradeListener != null) {
            upgradeListener.onUpgrade(percent);
        }
    }

    /**
     * Config arms the 10 s 121 timeout before the subclass starts. Messages 101, 102 and 117
     * cancel it, and so do the success and failure reports. OTA arms a first 30 s watchdog and
     * raises the sender's minimum level to BLOCK, which upgradeSuccess and upgradeFail later set
     * back to NORMAL.
     */
    private void dispatchStep(int next) {
        switch (next) {
            case OP_START_CONFIG:
                handler.sendEmptyMessageDelayed(121, CONNECT_TIMEOUT);
                onConfigStart();
                break;
            case OP_START_PAIR:
                startPairing();
                break;
            case OP_START_OTA:
                if (inOta.get()) {
                    L.e(TAG, "already in ota ing");
                    return;
                }
                handler.sendEmptyMessageDelayed(307, 30 * 1000);
                inOta.set(true);
                sender.setMinLevel(XRequest.Level.BLOCK);
                startOtaSession();
                break;
            case 3:
                onPaired();
                break;
            default:
        }
    }

    /**
     * Order matters: the GATT link is dropped first, then the cloud binding is removed if
     * activation had succeeded, and only then are listeners told.
     */
    private void disconnectWithError(int code) {
        String msg = BleStatusCodes.describeWithHint(code);
        L.i(TAG, "onErrorPrint() called with: code = [" + code + "],"
                + "msg = [" + msg + "], disconnect address = " + pairInfo.address);
        BleClientManager.getInstance().getClient().disconnect(pairInfo.address);
        unbindDevice();
        notifyConfigError(code, msg);
    }

    /**
     * An empty or null string is logged and not delivered. Listeners run in order over a snapshot
     * taken under the list lock.
     */
    private void notifyDpStatusReport(String dpStr) {
        if (!TextUtils.isEmpty(dpStr)) {
            synchronized (dpListeners) {
                List<BleDpListener> copySet = new ArrayList<>(dpListeners);
                for (BleDpListener listener : copySet) {
                    listener.onDpUpdate(dpStr);
                }
            }
        } else {
            L.e(TAG, "notifyDpStatusReport parse fault or listener is null." + dpStr);
        }
    }

    /**
     * A direct connection uses 2 connect and discovery retries with a 2000 ms discovery timeout. A
     * normal connection uses 3 and 3000 ms. Both use the 10 s connect timeout, and the 60 s 111
     * timeout guards the whole configuration.
     */
    private void connectToGatt() {
        L.i(TAG, "connectToGatt: ");
        logConnect("connectToGatt: ");
        mStatus.set(STATE_CONNECTING);
        lastConnectTime = System.currentTimeMillis();
        isConnecting = true;
        mBound = false;

        BleConnectOptions options = null;
        if (pairInfo.directly) {
            options = new BleConnectOptions.Builder()
                    .setConnectRetry(2)
                    .setConnectTimeout((int) CONNECT_TIMEOUT)
                    .setServiceDiscoverRetry(2).setServiceDiscoverTimeout(2000).build();
        } else {
            options = new BleConnectOptions.Builder()
                    .setConnectRetry(3)
                    .setConnectTimeout((int) CONNECT_TIMEOUT)
                    .setServiceDiscoverRetry(3)
                    .setServiceDiscoverTimeout(3000).build();
        }
        notifyConnecting();
        handler.sendEmptyMessageDelayed(111, CONFIG_TIMEOUT);
        // An empty devId marks a first-time configuration, and that choice selects the config
        // statistics instead of the connect statistics for this attempt.
        isConfigMode.set(TextUtils.isEmpty(pairInfo.devId));
        if (isConfigMode.get()) {
            BleConfigStatHelper.INSTANCE.configStatStart(pairInfo.uuid, pairInfo.deviceType != BleDeviceType.TYPE_DEFAULT);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatStart(pairInfo.uuid, pairInfo.deviceType != BleDeviceType.TYPE_DEFAULT, pairInfo.directly);
        }
        BleClientManager.getInstance().getClient().connect(pairInfo.address, options,
                new BleConnectResponse() {

                    @Override
                    public void onResponse(int code, BleGattProfile data) {
                        // Runs for every response, good or bad. It clears isConnecting so later
                        // drops are reported again, and it resets the cache counter and the
                        // sender. A null profile posts 200, which disconnects with an error.
                        L.d(TAG, "connect onResponse code " + code);
                        lastConnectTime = System.currentTimeMillis();
                        mCache.resetUpdateCount();
                        sender.reset();
                        isConnecting = false;
                        if (data == null) {
                            handler.sendEmptyMessage(200);
                        } else {
                            onServicesDiscovered(data.getServices());
                        }
                    }
                });
    }

    /**
     * The DeviceBean comes from the module's local lookup by devId, not from a new query.
     */
    private void notifyCachedDeviceConfigured() {
        notifyConfigSuccess(ModuleBusiness.INSTANCE.getDeviceBean(pairInfo.devId));
    }

    /**
     * Asks the BLE client for the link status of this address and treats the value 2 as connected.
     */
    private boolean isGattConnected() {
        return BleClientManager.getInstance().getClient()
                .getConnectStatus(pairInfo.address) == 2;
    }

    /**
     * An upgrade still in progress is failed first, which also disconnects and calls the upgrade
     * listener. Unlike disconnectWithError, this path does not unbind the device.
     */
    private void notifyDisconnect() {
        L.d(TAG, "notifyDisconnect() called size = " + connectListeners.size());
        logConnect("notifyDisconnect() called size = " + connectListeners.size());
        handler.removeMessages(111);
        handler.removeMessages(121);
        if (inOta.get()) {
            upgradeFail();
        }
        mStatus.set(STATE_FAIL);

        synchronized (connectListeners) {
            List<ConfigListener> copySet = new ArrayList<>(connectListeners);
            for (ConfigListener configListener : copySet) {
                configListener.onDisConnect(pairInfo.devId, pairInfo.uuid, pairInfo.devName, false);
                configListener.onStatusChanged(pairInfo.devId, "CONNECT_BREAK");
            }
            copySet.clear();
        }
    }

    private void notifyConnecting() {
        synchronized (connectListeners) {
            List<ConfigListener> copySet = new ArrayList<>(connectListeners);
            for (ConfigListener configListener : copySet) {
                configListener.onStatusChanged(pairInfo.devId, "CONNECTING");
            }
        }
    }

    /**
     * A failed registration posts 103, which disconnects. A success that arrives after the
     * configuring state has ended is ignored, so a stopped or timed-out attempt does not go on to
     * activation.
     */
    private void registerDevice() {
        //已有旧设备id，直接跳转到激活阶段
        if (!TextUtils.isEmpty(pairInfo.oldDevId)) {
            pairInfo.devId = pairInfo.oldDevId;
            sendMessage(104);
            return;
        }
        business.registerDevice(pairInfo.newAuthKey,
                pairInfo.uuid,
                pairInfo.authKey,
                pairInfo.productId,
                pairInfo.address,
                new Business.ResultListener<BLERegisterBean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, BLERegisterBean bleRegisterBean, String apiName) {
                        L.e(TAG, "error msg " + bizResponse.getErrorMsg());
                        logConnect("[register]error msg " + bizResponse.getErrorMsg());
                        sendMessage(103);
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, BLERegisterBean bleRegisterBean, String apiName) {
                        L.i(TAG, "onSuccess: mVirtualDevId = " + bleRegisterBean.getDevId());
                        logConnect("[register]onSuccess devId =  " + bleRegisterBean.getDevId());
                        if (!isConfiguring()) return;
                        pairInfo.devId = bleRegisterBean.getDevId();
                        sendMessage(104);
                    }
                });
    }

    /**
     * configError is cleared first so an old DEVICE_ALREADY_BIND from an earlier attempt is not
     * reported again. A success that arrives after configuring has ended is ignored.
     */
    private void activeDevice() {
        L.i(TAG, "active() called "
                + "mVirtualDevId = " + pairInfo.devId + ", "
                + "authkey = " + MD5Util.md5AsBase64For16(pairInfo.authKey) + ","
                + "productId = " + pairInfo.productId);
        configError = null;
        business.activateDevice(pairInfo.newAuthKey,
                pairInfo.devId,
                pairInfo.authKey,
                pairInfo.productId, pairInfo.pv, pairInfo.dv, new Business.ResultListener<BLEActiveBean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, BLEActiveBean activeBean, String apiName) {
                        L.e(TAG, "error code = " + bizResponse.getErrorCode() + "msg = " + bizResponse.getErrorMsg());
                        logConnect("[active]error msg " + bizResponse.getErrorMsg());
                        // When activation of an old devId fails with NOT_EXISTS or
                        // DEVICE_HAS_RESET_FACTORY, oldDevId is cleared and 102 re-runs
                        // registerDevice to get a new id. If that also fails, oldDevId is now
                        // empty and the code ends with 105.
                        if (TextUtils.equals(bizResponse.getErrorCode(), "NOT_EXISTS") || TextUtils.equals(bizResponse.getErrorCode(), "DEVICE_HAS_RESET_FACTORY")) {
                            if (!TextUtils.isEmpty(pairInfo.oldDevId)) {
                                pairInfo.oldDevId = "";
                                sendMessage(102);
                                return;
                            }
                        }
                        sendMessage(105);
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, BLEActiveBean activeBean, String apiName) {
                        if (!isConfiguring()) return;
                        int what;
                        // A device already bound elsewhere is returned in the success body, not
                        // through onFailure. It leads to 114, which disconnects with the bind
                        // details attached to the error.
                        if (TextUtils.equals(activeBean.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                            configError = new ConfigErrorBean();
                            configError.devId = activeBean.getDevId();
                            configError.errorCode = activeBean.getErrorCode();
                            configError.errorMsg = activeBean.getErrorMsg();
                            configError.iconUrl = activeBean.getIconUrl();
                            configError.name = activeBean.getName();
                            what = 114;
                        } else {
                            String mLoginKey;
                            // Only the first six characters of the local key are kept as the login
                            // key for the later steps.
                            mLoginKey = activeBean.getLocalKey().substring(0, 6);
                            logConnect("[active] active mLoginKey received");
                            pairInfo.loginKey = mLoginKey;
                            mBound = true;
                            MeshLogReporter.logDeviceAdded(pairInfo.devId);
                            what = 106;
                        }
                        sendMessage(what);
                    }
                });
    }

    /**
     * Disconnects the device, sets the sender back to NORMAL and calls the listener's onFail with
     * fixed text. The 307 watchdog and notifyDisconnect both lead here.
     */
    private void upgradeFail() {
        L.e(TAG, "upgradeFail() called with: msg = []");
        logOta("upgradeFail() called with: msg");
        handler.removeMessages(307);
        inOta.set(false);
        BleClientManager.getInstance().getClient().disconnect(pairInfo.address);
        sender.setMinLevel(XRequest.Level.NORMAL);
        if (upgradeListener != null) {
            upgradeListener.onFail("error", "upgrade fail");
        }
    }

    /**
     * Subclass-supplied progress value that message 306 reads and passes to upgradePercent.
     */
    abstract int getUpgradePercent();

    /**
     * On success the name is taken from the result when one is returned, the device is reported to
     * the current home, and 117 starts pairing. An error posts 116, which disconnects.
     */
    private void queryDevice() {
        ModuleBusiness.INSTANCE.queryDev(pairInfo.devId, new ITuyaDataCallback<DeviceBean>() {

            @Override
            public void onSuccess(DeviceBean result) {
                if (result != null) {
                    pairInfo.devName = result.getName();
                }
                BleHomeReporter.reportDevice(TuyaBleManager.INSTANCE.getHomeId(), pairInfo.devId);
                handler.sendEmptyMessage(117);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                handler.sendEmptyMessage(116);
            }
        });
    }

    /**
     * Skipped when devId is null. The result is only logged and no later step waits on it.
     */
    private void updateFirmwareInfo() {
        if (pairInfo.devId == null) return;
        business.updateDeviceVersion(pairInfo.devId, pairInfo.dv, pairInfo.pv, pairInfo.mv,
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                        L.d(TAG, "firmwareUpgradeInfoUpdate onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                        L.d(TAG, "firmwareUpgradeInfoUpdate isSuccess  = " + aBoolean);
                    }
                });
    }

    /**
     * Removes the cloud binding at most once per activation, because mBound is cleared before the
     * request goes out.
     */
    private void unbindDevice() {
        if (mBound) {
            mBound = false;
            ModuleBusiness.INSTANCE.removeDevice(pairInfo.devId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    L.d(TAG, "unbind onError() called with: code = [" + code + "], error = [" + error + "]");
                }

                @Override
                public void onSuccess() {
                    L.d(TAG, "unbind onSuccess: ");
                }
            });
        }
    }

    /**
     * Cancels the watchdog and sets the sender back to NORMAL before the mode-specific action,
     * then clears inOta and calls the listener.
     */
    private void upgradeSuccess() {
        logOta("upgradeSuccess");
        handler.removeMessages(307);
        sender.setMinLevel(XRequest.Level.NORMAL);
        switch (upgradeMode) {
            case 0:
                BleClientManager.getInstance().getClient().disconnect(pairInfo.address);
                break;
            case 1:
                updateFirmwareInfo();
                break;
        }
        inOta.set(false);
        L.d(TAG, "upgradeSuccess() called with:");
        if (upgradeListener != null) {
            upgradeListener.onSuccess();
        }
    }

    private void enableConfigNotify() {
        BleClientManager.getInstance().getClient().notify(pairInfo.address, BleGattUuids.SERVICE_CONFIG, BleGattUuids.CHAR_CONFIG_NOTIFY,
                configNotifyResponse);
    }

    /**
     * A device with no data notify characteristic (bit 8 unset) skips straight to 205, so
     * configuration still starts.
     */
    private void enableDataNotify() {
        if ((mFlags & 8) != 0) {
            BleClientManager.getInstance().getClient().notify(pairInfo.address, BleGattUuids.SERVICE_DATA,
                    BleGattUuids.CHAR_DATA_NOTIFY, notifyResponse);
        } else {
            handler.sendEmptyMessage(205);
        }
    }

    /**
     * Always returns 0. The real result arrives later through the listener, where success means
     * code 0.
     */
    @Override
    public int readRssi(final BleRssiListener rssiListener) {
        BleClientManager.getInstance().getClient().readRssi(pairInfo.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (rssiListener != null) {
                    rssiListener.onResult(code == 0, (Integer) data);
                }
            }
        });
        return 0;
    }

    @Override
    public String getDevId() {
        return pairInfo.devId;
    }

    /**
     * Mode and listener are replaced even while an upgrade is running. In that case the 301 step
     * only logs and returns without starting a second session.
     */
    void startUpgrade(int mode, OnBleUpgradeListener upgradeListener) {
        this.upgradeMode = mode;
        this.upgradeListener = upgradeListener;
        handler.sendEmptyMessage(301);
    }

    /**
     * A request with no service UUID is sent to the config write characteristic on the default
     * service. Requests that name a service are queued unchanged.
     */
    void sendRequest(XRequest request) {
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleGattUuids.DEFAULT_SERVICE);
            request.setCharacteristicUuid(BleGattUuids.CHAR_CONFIG_WRITE);
        }
        sender.addRequest(request);
    }

    @Override
    public void setConfigListener(ConfigListener listener) {
        if (listener != null && !connectListeners.contains(listener)) {
            this.connectListeners.add(listener);
        }
    }

    @Override
    public void addDataListener(BleDpListener listener) {
        if (listener != null && !dpListeners.contains(listener)) {
            this.dpListeners.add(listener);
        }
    }

    void logConnect(String msg) {
        BleLogRegistry.INSTANCE.appendLog(pairInfo.address, msg);
    }

    void recordDeleteResult(boolean rst, String msg) {
        MeshLogReporter.logDeleteResult(pairInfo.devId, rst, msg);
    }

    /**
     * Only records the target and registers the status listener. start() does the connecting, and
     * the old-devId path is reset to empty each time.
     */
    @Override
    public void connect(boolean isDirectly, boolean isForce, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String productName, Map<String, Object> payload) {
        this.pairInfo.directly = isDirectly;
        this.pairInfo.isForce = isForce;
        this.pairInfo.address = address;
        this.pairInfo.deviceType = deviceType;
        this.pairInfo.loginKey = loginKey;
        this.pairInfo.devId = devId;
        this.pairInfo.uuid = uuid;
        this.pairInfo.productId = productId;
        this.pairInfo.devName = productName;
        this.pairInfo.isPaired = !TextUtils.isEmpty(this.pairInfo.devId);
        this.pairInfo.oldDevId = "";
        BleClientManager.getInstance().getClient().registerConnectStatusListener(this.pairInfo.address, this.connectStatusListener);
    }

    /**
     * Returns false without writing when the address is empty, either UUID is null or the link is
     * down. True only means the write was submitted; its outcome reaches the sender through
     * finishWrite.
     */
    @Override
    public boolean writeFrame(final UUID service, final UUID character, final byte[] frame) {
        L.v(TAG, "writeFrame frame =[" + ByteUtils.toHexString(frame) + "],"
                + "character = " + character);
        if (TextUtils.isEmpty(pairInfo.address) || service == null || character == null)
            return false;
        if (!isGattConnected()) return false;
        BleClientManager.getInstance().getClient().write(pairInfo.address,
                service,
                character,
                frame, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        L.i(TAG, "onResponse: code = " + code);
                        logConnect("writeFrame frame =[" + ByteUtils.toHexString(frame) + "] response code = " + code);
                        sender.finishWrite(code == 0);
                    }
                });
        return true;
    }

    @Override
    public int getDeviceType() {
        return pairInfo.deviceType;
    }

    @Override
    public void removeDataListener(BleDpListener listener) {
        if (listener != null) {
            this.dpListeners.remove(listener);
        }
    }

    void logOta(String msg) {
        BleLogRegistry.INSTANCE.appendLog(pairInfo.address, msg);
    }

    /**
     * Same checks as writeFrame, but the frame goes out without a response, with up to three
     * resends through writeWithRetry.
     */
    @Override
    public boolean writeFrameNoResponse(final UUID service, final UUID character, final byte[] frame) {
        L.v(TAG, "writeFrameNoResponse frame =[" + ByteUtils.toHexString(frame) + "],"
                + "character = " + character);
        if (TextUtils.isEmpty(pairInfo.address) || service == null || character == null)
            return false;
        if (!isGattConnected()) return false;
        writeWithRetry(0, service, character, frame);
        return true;
    }

    /**
     * An empty address only logs, and a connect already in progress is left alone. A live
     * CONNECTED link re-reports success from cached data; IDLE, FAIL or a CONNECTED state whose
     * GATT link has dropped opens a new connection.
     */
    @Override
    public void start() {
        L.i(TAG, "connectDevice() called "
                + "address = " + pairInfo.address + ","
                + "isDirectly = " + pairInfo.directly);
        logConnect("connectDevice() called "
                + " address = " + pairInfo.address + ","
                + "isDirectly = " + pairInfo.directly);
        if (TextUtils.isEmpty(pairInfo.address)) {
            L.e(TAG, "checkAddress: address is null,");
        } else if (mStatus.get() == STATE_CONNECTING) {
            L.i(TAG, "connectDevice: already for STATUS_CONFIG_ING");
        } else if (mStatus.get() == STATE_CONNECTED && isGattConnected()) {
            L.i(TAG, "connectDevice: STATUS_CONFIG_CONNECT_SUCCESS");
            notifyCachedDeviceConfigured();
        } else {
            connectToGatt();
        }
    }

    @Override
    public void uploadCachedDps() {
        mCache.uploadCache();
    }

    abstract void handleFrame(UUID service, UUID character, byte[] value);

    /**
     * Has a side effect: a CONNECTED state with no GATT link reports an error, which sets
     * STATE_FAIL, so this call then returns false.
     */
    @Override
    public boolean isConnected() {
        if (mStatus.get() == STATE_CONNECTED && !isGattConnected()) {
            pairInfo.directly = false;
            notifyConfigError(BleStatusCodes.CONNECT_PAIR_NO_CONNECT_ERROR, BleStatusCodes.describeWithHint(BleStatusCodes.CONNECT_PAIR_NO_CONNECT_ERROR));
        }
        return mStatus.get() == STATE_CONNECTED;
    }

    /**
     * True during the whole CONNECTING phase, which covers registration and activation as well as
     * the GATT connect.
     */
    @Override
    public boolean isConfiguring() {
        return mStatus.get() == STATE_CONNECTING;
    }

    @Override
    public long getLastActiveTime() {
        return lastConnectTime;
    }

    @Override
    public String getTag() {
        return pairInfo.devName;
    }

    /**
     * Runs the error path with code 1, so listeners get an error and CONNECT_BREAK even during a
     * normal release.
     */
    public void release() {
        // Pending timeouts and steps are removed first so none of them fires after release; then
        // the error path disconnects and unbinds, and the write thread is stopped last.
        handler.removeCallbacksAndMessages(null);
        disconnectWithError(1);
        BleClientManager.getInstance().getClient().unregisterConnectStatusListener(pairInfo.address, this.connectStatusListener);
        sender.stopWorker();
    }

    /**
     * Posted instead of run directly so it runs on the main thread. Message 113 disconnects with
     * an error.
     */
    @Override
    public void stopConfig() {
        handler.sendEmptyMessage(113);
    }

    /**
     * Message 207 clears the direct flag before the error path, so the reported code stays 207 and
     * is not changed to 206.
     */
    @Override
    public void disconnect() {
        handler.sendEmptyMessage(207);
    }

    boolean isInOta() {
        return inOta.get();
    }

    @Override
    public void checkStateLock() {
        L.d(TAG, "checkStateLock: isConnected = " + isGattConnected());
        logConnect(sender.getCurrentRequest().toString());
    }

    @Override
    public BLEDpResponseBean getDpResponse() {
        return mCache.getAllDpResponse();
    }

    abstract void startPairing();

    abstract void onConfigStart();

    abstract void onPaired();

    abstract void startOtaSession();


    /**
     * Every message is logged and then handled on the main thread. The method always returns
     * false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.i(TAG, "handleMessage: msg.what = " + msg.what + ", codeMsg = " + BleStatusCodes.describe(msg.what));
        logConnect("handleMessage: msg.what = " + msg.what + ", codeMsg = " + BleStatusCodes.describe(msg.what));
        switch (msg.what) {
            case 101:
                handler.removeMessages(121);
                disconnectWithError(msg.what);
                break;
            // Registration begins here, so the 10 s 121 timeout is cancelled, while the 60 s 111
            // timeout stays armed.
            case 102:
                handler.removeMessages(121);
                registerDevice();
                break;
            case 103:
            case 105:
                disconnectWithError(msg.what);
                break;
            case 104:
                activeDevice();
                break;
            case 106:
                queryDevice();
                break;
            case 107:
                L.i(TAG, "handleMessage: config fail");
                disconnectWithError(msg.what);
                break;
            case 108:
                L.i(TAG, "handleMessage: config success");
                // Clearing mBound before the success report keeps any later error or disconnect
                // from removing the newly configured device.
                mBound = false;
                notifyCachedDeviceConfigured();
                updateFirmwareInfo();
                // Step 3 calls onPaired once configuration succeeds.
                dispatchStep(3);
                break;
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
                disconnectWithError(msg.what);
                break;
            case 117:
                handler.removeMessages(121);
                dispatchStep(OP_START_PAIR);
                break;
            case 121:
                // On the config-step timeout, the value stored under this uuid is cleared to an
                // empty string before the disconnect.
                DataKV.INSTANCE.saveV(pairInfo.uuid, "");
                disconnectWithError(msg.what);
                break;
            case 200:
            case 201:
            case 203:
                disconnectWithError(msg.what);
                break;
            case 202:
                enableConfigNotify();
                break;
            case 204:
                enableDataNotify();
                break;
            case 205:
                L.d(TAG, "handleMessage: connect success start get Device Info");
                dispatchStep(OP_START_CONFIG);
                break;
            case 207:
                pairInfo.directly = false;
                disconnectWithError(msg.what);
                break;
            case 300:
                // msg.obj must be a Result, and its payload is turned into text with
                // String.valueOf before delivery.
                notifyDpStatusReport(String.valueOf(((Result) msg.obj).getObj()));
                break;
            case 301:
                dispatchStep(OP_START_OTA);
                break;
            case 304:
                upgradeFail();
                break;
            case 305:
                upgradeSuccess();
                break;
            // The subclass supplies the percentage through getUpgradePercent, and upgradePercent
            // restarts the watchdog.
            case 306:
                upgradePercent(getUpgradePercent());
                break;
            case 307:
                logOta("ota update timeout ");
                upgradeFail();
                break;
            default:
                break;
        }
        return false;
    }

}
