/*
 * Pairs a Bluetooth LE device onto Wi‑Fi, then serves it as a connected device for data points,
 * unbinding, reset and time sync. start arms a 100-second watchdog and runs startConfig, which
 * connects to the device. When pairBean.isNoConfig() is true, the Wi‑Fi credentials go to the
 * device, the cloud is polled with the pairing token until the device shows online, and the device
 * record is fetched before success is reported; otherwise success is reported as soon as the link
 * is up. onReply turns device replies into handler messages or acknowledgements, and handleMessage
 * runs each step on the handler thread. configStatus, resultReceived and configRecordActive are
 * shared by all these paths, and the success and error notifications clear every pending handler
 * message.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.Reps;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiConfigResultRep;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 说明：蓝牙Wifi配网控制类
 */
@TargetApi(18)
public class WifiV2Controller extends BaseConnect implements Handler.Callback,BleConnectApi {

    private static final String TAG = "tyble_WifiV2Controller";

    /**
     * Overall watchdog for a whole pairing run; start posts message 111 this far
     * ahead, and unless something clears the handler first, handleMessage turns it into a connect
     * error and a failure report.
     */
    private static final long connectTimeout = 100 * 1000;

    /**
     * Delay between the device taking the Wi‑Fi info and the first cloud online check (message
     * 403).
     */
    private static final long commandTimeout = 4 * 1000;
    /**
     * Delay before the online check or device query is retried after a failed or not-yet-online
     * answer.
     */
    private static final long retryDelay = 2 * 1000;

    /**
     * Pairing states. Their numeric values are not ordered; the code only tests them for equality,
     * so a new state needs no particular value.
     */
    private static final int STATUS_IDLE2 = 10;
    private static final int STATUS_CONNECTING2 = 11;
    private static final int STATUS_WAIT_ONLINE = 14;
    private static final int STATUS_CONFIGURING = 15;
    private static final int STATUS_CONFIG_SUCCESS = 12;
    private static final int STATUS_CONFIG_FAILED= 13;

    //配网结果监听
    private final List<ConfigListener> configListeners = new CopyOnWriteArrayList<>();
    //接收dp点监听
    private final List<BleDpListener> dpListeners = new CopyOnWriteArrayList<>();

    /**
     * Wi‑Fi parameters copied from pairBean.params by startConfig and read later by sendWifiInfo
     * and checkDeviceOnline. mac may become null here, and sendWifiInfo leaves it out in that
     * case.
     */
    private String token = "";
    private String password = "";
    private String mac = "";
    private String ssid = "";

    /**
     * Read by isConnected, isConfiguring, start and isConfigFinished. It is set to CONFIG_SUCCESS
     * or CONFIG_FAILED only by the notify methods.
     */
    private int configStatus = STATUS_IDLE2;
    //是否接收到此次配网结果回复。
    private boolean resultReceived = false;
    //配网记录是否进行中
    private boolean configRecordActive = false;
    /**
     * Start of the current Wi‑Fi pairing run, in milliseconds. notifyConfigSuccess uses it to
     * compute the elapsed seconds it reports.
     */
    private long configStartTime = 0;

    /**
     * Holds the latest data-point values reported by the device. getDpResponse reads them back,
     * and notifyConfigSuccess binds the cache to the device's address and id.
     */
    private DpsCache dpReceiver = new DpsCache(handler);


    /**
     * Reads the link RSSI asynchronously and always returns 0 straight away. The listener gets
     * success only when the client reports code 0, and a null listener is ignored.
     */
    @Override
    public int readRssi(BleRssiListener callback){
        BleClientManager.getInstance().getClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer rssi) {
                handleRssi(code,rssi);
            }

            private void handleRssi(int code, Integer rssi) {
                if (callback != null) {
                    callback.onResult(code == 0, rssi);
                }
            }
        });
        return 0;
    }

    @Override
    public String getDevId(){
        return pairBean.devId;
    }

    /**
     * Runs when an established link drops. If isNoConfig() is false, listeners are told of the
     * disconnect. During a Wi‑Fi pairing run, a drop while waiting for the device to come online,
     * before its config result has arrived, triggers a reconnect so the result can still be
     * received. Drops in any other state are ignored.
     */
    @Override
    void onDisconnectAfterConnected() {
        log("disconnectAfterConnected() called mConfigStatus = " + configStatus);
        if (!pairBean.isNoConfig()) {
            notifyDisconnect();
        } else if (configStatus == STATUS_WAIT_ONLINE
                && !resultReceived) {
            connectDevice(new ConnectCallback() {
                @Override
                public void onSuccess() {
                    L.d(TAG, "onConnectSuccess:  mConfigStatus =  " + configStatus);
                    // Pairing may have finished or failed while the reconnect was in progress. In
                    // that case the fresh link is no longer wanted and is closed again.
                    if (configStatus != STATUS_WAIT_ONLINE) {
                        BleClientManager.getInstance()
                                .getClient()
                                .disconnect(pairBean.address);
                    }
                }

                @Override
                public void onError(String code, String msg) {
                    L.d(TAG, "onConnectFail() called with: msg = [" + msg + "]");
                }

            });
        }
    }

    /**
     * Dispatches one decoded device frame by its function code. Pairing results become handler
     * messages so that they run in order on the handler thread. Data-point reports are
     * acknowledged with the same code and sn and then cached. Time requests start a server time
     * query. Unknown codes are ignored.
     */
    @Override
    void onReply(Ret resp) {
        L.w(TAG, "handlerBusinessRet: parse = " + resp);
        Reps reps = null;
        switch (resp.code) {
            // Reply to the Wi‑Fi info frame. A status of true posts 401, which enters the online
            // wait; a false status or a parse failure posts 402, which ends pairing with an error.
            case 33:
                if (!resp.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO parse error " + resp);
                    handler.sendEmptyMessage(402);
                    return;
                }
                reps = resp.reps;
                if (reps instanceof SendWiFiInfoRep) {
                    boolean sendStatus = ((SendWiFiInfoRep) reps).status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO, sendStatus = " + sendStatus);
                    if (sendStatus) {
                        handler.sendEmptyMessage(401);
                    } else {
                        handler.sendEmptyMessage(402);
                    }
                }
                break;

            // Reply to unbind. Any parsed UnbindRep posts 112, which disconnects and reports an
            // error to the config listeners, whatever the status. The status decides only the
            // result sent to the delete log.
            case 5:
                if(resp.reps.success()){
                    reps = resp.reps;
                    if (reps instanceof UnbindRep) {
                        boolean unbindRet = ((UnbindRep) reps).status;
                        L.d(TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                        handler.sendEmptyMessage(112);
                        if(unbindRet){
                            reportUnbindResult(true, "");
                        }else{
                            reportUnbindResult(false, "unbindRet = " + unbindRet);
                        }
                    }

                }else{
                    L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND parse error "  + resp);
                }
                break;

            // Reply to reset. It is handled exactly like unbind, with 112 posted whatever the
            // status.
            case 6:
                if(resp.reps.success()){
                    reps = resp.reps;
                    if (reps instanceof ResetRep) {
                        boolean resetRet = ((ResetRep) reps).status;
                        L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                        handler.sendEmptyMessage(112);
                        if(resetRet){
                            reportUnbindResult(true, "");
                        }else{
                            reportUnbindResult(false, "resetRet = " + resetRet);
                        }
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error "  + resp);
                }
                break;

            case 34:
                // Set before the parse check, so even a broken result stops onDisconnectAfterConnected from
                // reconnecting.
                resultReceived = true;
                if(resp.reps.success()){
                    reps  = resp.reps;
                    if(reps instanceof WiFiConfigResultRep){
                        int type = ((WiFiConfigResultRep) reps).type;
                        log("dealWithResponse: FUN_RECEIVE_CONFIG_RESULT type = " + type);
                        // The device's result is acknowledged before it is interpreted. Types 1 to
                        // 6 each post a distinct error message, which handleMessage turns into
                        // onConfigError. Any other type posts nothing, so online polling and the
                        // watchdog carry on.
                        sendConfigDone();
                        if(type==1){
                            handler.sendEmptyMessage(409);
                        }else if(type==2){
                            handler.sendEmptyMessage(410);
                        }else if(type==3){
                            handler.sendEmptyMessage(411);
                        }else if(type==4){
                            handler.sendEmptyMessage(412);
                        }else if(type==5){
                            handler.sendEmptyMessage(413);
                        }else if(type==6){
                            handler.sendEmptyMessage(414);
                        }
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_CONFIG_RESULT parse error "  + resp);
                }
                break;

            // Replies to data-point and status frames are only logged; the outcome goes to the
            // caller through the command callback instead.
            case 2:
                if(resp.reps.success()){
                    reps  = resp.reps;
                    if(reps instanceof DpsSendRep){
                        boolean sendDpsRet = ((DpsSendRep) reps).status;
                        L.d(TAG, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sendDpsRet);
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DPS parse error "  + resp);
                }
                break;

            // Device-pushed data-point report. The ack is sent first, with a 0x00 byte on success
            // or 0x01 on a parse failure, and only a parsed report reaches the cache, with a time
            // of 0.
            case 32769:
                if(resp.reps.success()){
                    if(resp.reps instanceof DpsReportRep ){
                        //向设备返回消息
                        sendBooleanCommand(resp.code, resp.sn, true);
                        dpReceiver.updateDpStatus(0, ((DpsReportRep) resp.reps).bleDpResponseBean);
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_DP parse error " + resp);
                    sendBooleanCommand(resp.code, resp.sn, false);
                }
                break;

            case 3:
                if(resp.reps.success()){
                    reps  = resp.reps;
                    if(reps instanceof DeviceStatusSendRep){
                        boolean statusQueryRet = ((DeviceStatusSendRep) reps).status;
                        L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error "  + resp);
                }
                break;

            // Same as the plain report, but the cache gets the device-supplied dpTime.
            case 32771:
                if(resp.reps.success()){
                    if(resp.reps instanceof TimeDpsReportRep ){
                        //向设备返回消息
                        sendBooleanCommand(resp.code, resp.sn, true);
                        dpReceiver.updateDpStatus(((TimeDpsReportRep)resp.reps).dpTime,
                                ((TimeDpsReportRep) resp.reps).bleDpResponseBean);
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + resp);
                    sendBooleanCommand(resp.code, resp.sn, false);
                }
                break;

            // Both time request codes share queryServerTime. The function code is passed along so
            // the reply later takes the matching format: a millisecond string for 32785, or
            // calendar fields for 32786.
            case 32785:
                if(resp.reps.success()){
                    reps  = resp.reps;
                    if(reps instanceof Time1ReqRep ){
                        queryServerTime(resp.sn, resp.code);
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error "  + resp);
                }
                break;

            case 32786:
                if(resp.reps.success()){
                    reps  = resp.reps;
                    if(reps instanceof Time2ReqRep ){
                        queryServerTime(resp.sn, resp.code);
                    }
                }else{
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error "  + resp);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Has a side effect: if state says paired but the GATT link is gone, listeners get a
     * no-connect error and configStatus becomes CONFIG_FAILED. The return value still reflects the
     * state as it was before that change.
     */
    @Override
    public boolean isConnected() {
        if(configStatus == STATUS_CONFIG_SUCCESS && !isGattConnected()){
            notifyConfigError(BleStatusCodes.toConfigCode(BleStatusCodes.CONNECT_PAIR_NO_CONNECT_ERROR),
                    BleStatusCodes.describeWithHint(BleStatusCodes.CONNECT_PAIR_NO_CONNECT_ERROR));
        }
        return configStatus == STATUS_CONFIG_SUCCESS;
    }


    /**
     * True only while the initial connect is in progress, not during the Wi‑Fi sending or
     * online-wait phases.
     */
    @Override
    public boolean isConfiguring() {
        return configStatus == STATUS_CONNECTING2;
    }

    /**
     * connectTime is refreshed by notifyConfigSuccess and by each publishDps call.
     */
    @Override
    public long getLastActiveTime() {
        return connectTime;
    }

    @Override
    public String getTag() {
        return pairBean.devName;
    }

    /**
     * Ignored while a connect or an online wait is already running, so a second call cannot start
     * a parallel run. In any other state, including after success or failure, it starts over.
     */
    @Override
    public void start() {
        log("connectDevice() called " + this + ",address = " + pairBean.address);
        if (configStatus == STATUS_CONNECTING2
                || configStatus == STATUS_WAIT_ONLINE ) {
            L.w(TAG, "connectOrRegisterDevice: already in connecting mConfigStatus = " + configStatus);
            return;
        }
        // Clears leftover watchdog and polling messages from an earlier run before the new
        // watchdog is armed.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(111, connectTimeout);
        startConfig();
    }

    @Override
    public void uploadCachedDps() {

    }

    @Override
    public void stopDataChannel() {

    }

    @Override
    public int getDeviceType() {
        return pairBean.deviceType;
    }

    /**
     * Data channels and OTA upgrade are refused at once through the listener; neither is kept for
     * later use.
     */
    @Override
    public void startDataChannel(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    /**
     * Listeners are de-duplicated by equals, and null is ignored. Config listeners are never
     * removed by this code.
     */
    @Override
    public void setConfigListener(ConfigListener listener) {
        if (listener != null && !configListeners.contains(listener)) {
            configListeners.add(listener);
        }
    }

    @Override
    public void addDataListener(BleDpListener listener) {
        if (listener != null && !dpListeners.contains(listener)) {
            dpListeners.add(listener);
        }
    }

    @Override
    public void removeDataListener(BleDpListener listener) {
        if (listener != null) {
            dpListeners.remove(listener);
        }
    }

    /**
     * After the base disconnect, listeners receive a cancel error, which also sets configStatus to
     * CONFIG_FAILED and stops any pending steps.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        notifyConfigError(BleStatusCodes.toConfigCode(BleStatusCodes.CONFIG_CANCEL),
                BleStatusCodes.describeWithHint(BleStatusCodes.CONFIG_CANCEL));
    }

    /**
     * Message 207 has no case in this handleMessage, so it is handled by the base class.
     */
    @Override
    public void stopConfig() {
        handler.sendEmptyMessage(207);
    }

    /**
     * Listeners get a destroy error after the base release, which also clears all pending handler
     * messages.
     */
    @Override
    public void release() {
        super.release();
        notifyConfigError(BleStatusCodes.toConfigCode(BleStatusCodes.DESTROY_CALLED), BleStatusCodes.describeWithHint(BleStatusCodes.DESTROY_CALLED));
    }

    @Override
    public BLEDpResponseBean getDpResponse(){
        return dpReceiver.getAllDpResponse();
    }

    /**
     * Sends an empty code 5 frame with up to 5 retries. On success the caller is told first, and
     * release runs one second later on the handler's looper, leaving time for the device's reply
     * (case 5 in onReply) to be processed. On error, release runs at once.
     */
    @Override
    public void unbind(final IResultCallback callback) {
        byte[] payload =  new byte[0];
        BleCommand command = new BleCommand.Builder()
                .setSn(0)
                .setCode(5)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSrandSecretKey())
                .setRetry(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        callback.onSuccess();
                        new Handler(handler.getLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                               release();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        callback.onError("error", e.getMessage());
                        release();
                    }

                })
                .build();
        sendRequest(command);
    }

    @Override
    public void startUpgrade(String path, int mcuVer, String md5, OnBleUpgradeListener upgradeListener) {
        upgradeListener.onFail("-1", "not support");
    }

    /**
     * useLocalKey and isOnline are dropped; only the other arguments go to the base configure.
     */
    @Override
    public void connect(boolean useLocalKey, boolean isOnline,
                              String secretKey, int version, String localKey, String cid, String nodeId, String devIdKey, String devId,
                              Map<String, Object> map) {
        super.configure(secretKey, version, localKey, cid,
                nodeId, devIdKey, devId, map);
    }

    /**
     * Same flow as unbind, with code 6 and the reply handled by case 6 in onReply.
     */
    @Override
    public void reset(final IResultCallback callback) {
        L.d(TAG, "resetFactory() called with: iControlCallback = [" + callback + "]");
        byte[] payload = new byte[0];
        BleCommand command = new BleCommand.Builder()
                .setSn(0)
                .setCode(6)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSrandSecretKey())
                .setRetry(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        callback.onSuccess();
                        new Handler(handler.getLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        callback.onError("error", e.getMessage());
                        release();
                    }

                })
                .build();
        sendRequest(command);
    }


    /**
     * Encodes a data-point string into one multi-point frame and sends it with code 2. The
     * caller's callback gets the outcome of the command. If nothing valid can be built, the
     * callback gets an error and nothing is sent.
     */
    @Override
    public void publishDps(String devId, String dps, final IResultCallback iControlCallback) {
        L.d(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        log("[publish] dps = " + dps);
        DpRequestBuilder.DpRequestResult requestResult = DpRequestBuilder.buildRequests(2, devId, dps);
        List<Integer> dpIdList = requestResult.dpIds;
        // Any null part, or an empty id list, means the string held no usable points.
        if (dpIdList == null || requestResult.dpTypes == null || requestResult.packages == null
                || dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            log("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        byte[] payload = PacketCodec.buildMultiPacket(requestResult.dpIds, requestResult.dpTypes, requestResult.packages);
        BleCommand command = new BleCommand.Builder()
                .setSn(0)
                .setCode(2)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSrandSecretKey())
                .setRetry(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        log("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        log("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                })
                .build();
        sendRequest(command);
        // Marks the link as active for getLastActiveTime, at the moment of sending rather than
        // when the command succeeds.
        connectTime = System.currentTimeMillis();
    }

    /**************************  特殊范围  ******************************/

    /**
     * 开始配网：读取配网参数并连接设备。
     */
    private void startConfig() {
        // Sets state to connecting at once, so that start rejects overlapping calls from here on.
        configStatus = STATUS_CONNECTING2;
        clearCallbacks();
        configRecordActive = false;
        // The Wi‑Fi pairing path needs ssid and token from pairBean.params. The locals shadow the
        // fields, and the fields are written only once both values are present; otherwise 400 ends
        // the run with an error.
        if (pairBean.isNoConfig()) {
            // The stats record is marked active before the parameters are checked, so a 400
            // failure still closes it through notifyConfigError.
            configRecordActive = true;
            String ssid = "";
            String token = "";
            String password = "";
            String mac = "";
            if (pairBean.params != null) {
                ssid = (String) pairBean.params.get("ssid");
                password = (String) pairBean.params.get("password");
                token = (String) pairBean.params.get("token");
                mac = (String) pairBean.params.get("mac");
            }
            if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(token)) {
                handler.sendEmptyMessage(400);
                return;
            }
            // Password may be missing for an open network, so it is sent as an empty string.
            if (password == null) {
                password = "";
            }
            this.token = token;
            this.ssid = ssid;
            this.password = password;
            this.mac = mac;
            // Begins a stats record for this token. notifyConfigSuccess or notifyConfigError
            // closes it once, guarded by configRecordActive.
            configStartTime = System.currentTimeMillis();
            BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(token, true);
            BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
            BleWifiStatHelper.INSTANCE.onConfigStatEventStart(token, true);
        }

        // Cleared before each connect, so a result from an earlier run cannot stop onDisconnectAfterConnected
        // from reconnecting.
        resultReceived = false;
        connectDevice(new ConnectCallback() {
            @Override
            public void onSuccess() {
                L.d(TAG, "onConnectSuccess() called");
                // On the Wi‑Fi path, a successful connect only opens the link, and 407 goes on to
                // send the credentials. On the other path, the connection itself counts as
                // success, and a status query frame follows.
                if (pairBean.isNoConfig()) {
                    handler.sendEmptyMessage(407);
                } else {
                    notifyConfigSuccess();
                    sendDeviceNotice();
                }
            }

            @Override
            public void onError(String code, String msg) {
                L.d(TAG, "onConnectFail() called with: msg = [" + msg + "]");
                notifyConfigError(code, msg);
            }

        });
    }

    /**
     * Acknowledges the device's config result with code 34 and one zero byte. Like sendWifiInfo,
     * it uses getSecretKey(2) and only 2 retries, and a failure is only logged.
     */
    private void sendConfigDone(){
        byte[] payload =  new byte[1];
        BleCommand command = new BleCommand.Builder()
                .setSn(0)
                .setCode(34)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSecretKey(2))
                .setRetry(2)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                })
                .build();
        sendRequest(command);
    }

    /**
     * Sends an empty code 3 frame right after a connect-only pairing. Its reply is only logged in
     * onReply.
     */
    private void sendDeviceNotice(){
        byte[] payload =  new byte[0];
        BleCommand command = new BleCommand.Builder()
                .setSn(0)
                .setCode(3)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSrandSecretKey())
                .setRetry(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                })
                .build();
        sendRequest(command);
    }

    /**
     * Builds the credentials as a fastjson object with ssid, pwd and token, plus mac when it is
     * neither null nor empty, and sends the UTF string bytes with a trailing 0x00 byte as code 33.
     * The map is a HashMap, so key order in the JSON is not fixed.
     */
    private void sendWifiInfo(){
        Map<String, String> maps = new HashMap<>();
        maps.put("ssid", ssid);
        maps.put("pwd", password);
        maps.put("token", token);
        if(!TextUtils.isEmpty(mac)) {
            maps.put("mac", mac);
        }
        String wifiInfo = JSON.toJSONString(maps);
        byte[] content =  StringUtils.getBytes(wifiInfo);
        byte[] payload = ByteUtils.concat(content, new byte[]{0x00});
        BleCommand command = new BleCommand.Builder()
                .setSn(0)
                .setCode(33)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSecretKey(2))
                .setRetry(2)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        // A delivered frame already enters the online wait; a status-true reply
                        // (401) enters it again. A failed send only logs, so the watchdog is what
                        // ends the run then.
                        waitForConfigResult();
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                })
                .build();
        sendRequest(command);
    }

    /**
     * Moves to WAIT_ONLINE and schedules the first online check. The pending 403 is removed first,
     * so a second call (from both the command success and the 401 reply) restarts the delay
     * instead of starting a second polling chain.
     */
    private void waitForConfigResult() {
        configStatus = STATUS_WAIT_ONLINE;
        handler.removeMessages(403);
        handler.sendEmptyMessageDelayed(403, commandTimeout);
    }

    /**
     * 通过配网token查询设备是否已上线。
     */
    private void checkDeviceOnline() {
        // Queries the cloud for devices paired with the token. A token of 10 or more characters is
        // cut to characters 2 to 9; for example, "AB12345678XY" becomes "12345678". Shorter tokens
        // are sent whole.
        String token = this.token;
        if (token.length() >= 10) {
            //截取第2到第10位.
            token = token.substring(2, 10);
        }
        business.requestDeviceToken(token, new Business.ResultListener<ConfigDevResp>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, ConfigDevResp response, String apiName) {
                // Late answers are dropped once pairing has ended, so a poll cannot revive a
                // finished run.
                if (isConfigFinished()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");
                // Only an EXPIRE error ends pairing (406); every other failure retries after
                // retryDelay until the watchdog fires.
                if (!TextUtils.equals(bizResponse.getErrorCode(), "EXPIRE")) {
                    handler.sendEmptyMessageDelayed(403, retryDelay);
                } else {
                    handler.sendEmptyMessage(406);
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp response, String apiName) {
                if (isConfigFinished()) {
                    //避免反复查询的时候被停止了
                    return;
                }
                List<GwDevResp> devResps = response.getSuccessDevices();
                if (devResps == null) {
                    devResps = new ArrayList<>();
                }
                log("onSuccess: devResps size= " + devResps.size());

                // Only the first returned device is checked. If it is online, its record is
                // fetched; if there is no device yet or it is offline, polling goes on every 2
                // seconds.
                if (devResps.size() > 0) {
                    if (devResps.get(0).isOnline) {
                        log("onSuccess: isOnline = true");
                        queryDevice(devResps.get(0).getId());
                        return;
                    } else {
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                    }
                }
                handler.sendEmptyMessageDelayed(403, retryDelay);

            }
        });
    }

    /**
     * Acknowledges a device frame with the device's own code and sn so it can match the reply. The
     * payload is one byte: 0x00 for success, 0x01 for failure.
     */
    private void sendBooleanCommand(int code, int sn, boolean statusBln){
        byte status = 0x00;
        if(!statusBln){
            status = 0x01;
        }
        byte[] payload =  new byte[]{status};
        BleCommand command = new BleCommand.Builder()
                .setSn(sn)
                .setCode(code)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSrandSecretKey())
                .setRetry(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                })
                .build();
        sendRequest(command);
    }

    /**
     * 查询设备信息，成功后更新配对信息并通知配网成功，失败则稍后重新查询。
     */
    private void queryDevice(final String devId) {
        // Fetches the paired device record, copies its id and name into pairBean, and posts 405 to
        // report success. A failure retries the online check through 403 after retryDelay rather
        // than failing the run.
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev( devId, new ITuyaDataCallback() {
            @Override
            public void onSuccess(Object result) {
                if (isConfigFinished()) {
                    return;
                }
                DeviceBean devBeanNew = (DeviceBean) result;
                pairBean.devId = devBeanNew.devId;
                pairBean.devName = devBeanNew.getName();

                String localKey = devBeanNew.localKey;
                String authKey = localKey;
                // The login key is the first 6 characters of localKey; for example, "abcdef123"
                // gives "abcdef". A shorter or null localKey is used as is.
                if (localKey != null && localKey.length() >= 6) {
                    authKey = localKey.substring(0, 6);
                }
                pairBean.loginKey = authKey;
                BleHomeReporter.reportDevice(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);
                handler.sendEmptyMessage(405);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (isConfigFinished()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                handler.sendEmptyMessageDelayed(403, retryDelay);
            }
        });
    }

    /**
     * True after either final notification. The async cloud callbacks use it to ignore answers
     * that arrive late.
     */
    private boolean isConfigFinished() {
        return configStatus == STATUS_CONFIG_SUCCESS || configStatus == STATUS_CONFIG_FAILED;
    }

    /**
     * 通知配网成功。
     */
    private void notifyConfigSuccess() {
        // Cancels every pending message, including the watchdog and polling, and then records
        // success. On the Wi‑Fi path, the BLE link is closed and the stats record ends with the
        // elapsed seconds; for example, a run started 37.4 s ago reports 37.
        log("notifyConfigSuccess , listener size = " + configListeners.size());
        connectTime = System.currentTimeMillis();
        handler.removeCallbacksAndMessages(null);
        configStatus = STATUS_CONFIG_SUCCESS;
        dpReceiver.setDevice(pairBean.address, pairBean.devId);

        if (configRecordActive) {
            configRecordActive = false;
            BleClientManager.getInstance()
                    .getClient()
                    .disconnect(pairBean.address);
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
            int time = (int) (System.currentTimeMillis() - configStartTime) / 1000;
            BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, time, true);
        }

        // Listeners are called on a snapshot, so they may add listeners without disturbing the
        // loop.
        synchronized (configListeners) {
            List<ConfigListener> temp = new ArrayList<>(configListeners);
            for (ConfigListener l : temp) {
                l.onConfigSuccess(pairBean.uuid, ModuleBusiness.INSTANCE.getDeviceBean(pairBean.devId));
            }
            temp.clear();
        }
    }

    /**
     * 通知配网失败。
     */
    private void notifyConfigError(String code, String msg) {
        // Ends the run: clears every pending message, sets CONFIG_FAILED, and closes an open stats
        // record with the error code.
        log("notifyConfigError() called with: code = [" + code + "], disconnect address = " + pairBean.address);
        handler.removeCallbacksAndMessages(null);
        configStatus = STATUS_CONFIG_FAILED;
        if (configRecordActive) {
            configRecordActive = false;
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, code);
            BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, code, true);
        }
        synchronized (configListeners) {
            List<ConfigListener> temp = new ArrayList<>(configListeners);
            for (ConfigListener l : temp) {
                l.onError(pairBean.devId, pairBean.uuid, pairBean.devName, pairBean.isForce, code, msg, errorBean);
            }
            temp.clear();
        }
        // The error detail is handed to listeners once and then cleared, so a later error cannot
        // carry a stale value.
        errorBean = null;
    }

    /**
     * 通知连接断开。
     */
    private void notifyDisconnect() {
        // Used only when isNoConfig() is false. Only the watchdog is removed here, not other
        // pending messages, and listeners get onDisConnect rather than an error.
        L.d(TAG, "notifyDisconnect() called size = " + configListeners.size());
        log("notifyDisconnect() called size = " + configListeners.size());
        handler.removeMessages(111);
        configStatus = STATUS_CONFIG_FAILED;
        synchronized (configListeners) {
            List<ConfigListener> temp = new ArrayList<>(configListeners);
            for (ConfigListener l : temp) {
                l.onDisConnect(pairBean.devId, pairBean.uuid, pairBean.devName, false);
            }
            temp.clear();
        }
    }

    /**
     * 通知dp状态上报。
     */
    private void notifyDpStatus(String dps) {
        // Empty or null data-point strings are dropped before listeners see them.
        if (TextUtils.isEmpty(dps)) {
            L.e(TAG, "notifyDpStatusReport parse fault or listener is null." + dps);
            return;
        }
        synchronized (dpListeners) {
            List<BleDpListener> temp = new ArrayList<>(dpListeners);
            for (BleDpListener ll : temp) {
                ll.onDpUpdate(dps);
            }
        }
    }


    /**
     * 查询服务器时间
     */
    private void queryServerTime(final int sn, final int functionCode) {
        // Asks the server for its time, which the code treats as seconds and multiplies by 1000. A
        // failure is only logged, and the device gets no reply to its request.
        business.requestServerTime(new Business.ResultListener<Long>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Long aLong, String apiName) {
                L.e(TAG, "getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
                log("getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                log("update Time = " + aLong);
                if(functionCode == 32785){
                    sendTimeSync(aLong * 1000L, sn);
                }else if(functionCode == 32786){
                    sendDetailedTime(aLong * 1000L, sn);
                }
            }

        });
    }



    /**
     * Sends the millisecond time as decimal ASCII, left-padded with zeros to 13 digits, followed
     * by the little-endian bytes of the zone offset, echoing the device's sn. For example,
     * 999999999999 becomes "0999999999999"; a current timestamp already has 13 digits and is sent
     * unchanged.
     */
    private void sendTimeSync(long timeStamp, int sn) {
        String timeString = String.valueOf(timeStamp);
        StringBuilder timeSb = new StringBuilder(timeString);
        int len = timeString.length();
        for (int i = len; i < 13; i++) {
            timeSb.insert(0, "0"); //补零凑够13位
        }
        byte[] time = StringUtils.getBytes(timeSb.toString());
        byte[] zone = ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset());
        log("update Time = " + timeSb.toString() + ",zone=  " + TimeZoneUtils.getTimeZoneOffset());

        byte[] payload = ByteUtils.concat(time, zone);

        BleCommand command = new BleCommand.Builder()
                .setSn(sn)
                .setCode(32785)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSrandSecretKey())
                .setRetry(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                })
                .build();
        sendRequest(command);
    }

    private void sendDetailedTime(long timeStamp, int sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        // Subtracting the default zone's offset at that instant shifts the local-zone calendar so
        // its fields read UTC wall time; for example, 16:00 at +8 h reads 08:00. The zone offset
        // is sent separately after these fields.
        int tempOffset = TimeZone.getDefault().getOffset(timeStamp);
        calendar.add(Calendar.MILLISECOND, -tempOffset);

        // Year counts from 2000, so a year such as 2024 is sent as 24. Month becomes 1-based, and
        // day of week becomes 0 for Sunday through 6 for Saturday.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int weekIndex = week - 1;
        log("update2 Time  year = " + year + ",month = " + month + ",day = " + day + ",hour = " + hour + ",min = " + min + ",sec = " + sec + ",week= " + weekIndex + ", zone = " + TimeZoneUtils.getTimeZoneOffset());
        // Seven one-byte fields, then the zone bytes, all echoing the device's sn under code
        // 32786.
        byte[] time = {(byte) year, (byte) month, (byte) day, (byte) hour, (byte) min, (byte) sec, (byte) weekIndex};
        byte[] zone = ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset());
        byte[] payload = ByteUtils.concat(time, zone);

        BleCommand command = new BleCommand.Builder()
                .setSn(sn)
                .setCode(32786)
                .setData(payload)
                .setLength(payload.length)
                .setKey(getSrandSecretKey())
                .setRetry(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                })
                .build();
        sendRequest(command);
    }

    /**
     * 向埋点组件上报 删除设备请求结果
     *
     * @param result 是否成功。
     * @param msg    信息
     */
    private void reportUnbindResult(boolean result, String msg) {
        // Reached from the unbind and reset replies in onReply, with an empty message on success.
        MeshLogReporter.logDeleteResult(pairBean.devId, result, msg);
    }

    /**
     * Runs the pairing steps on the handler thread. Each error code goes to onConfigError, which
     * disconnects and reports the matching status. Unknown codes go to the base class.
     */
    @Override
    public boolean handleMessage(Message message) {
        log("handleMessage: msg.what = " + message.what + ", codeMsg = " + BleStatusCodes.describe(message.what));
        // The 111 watchdog and the 112 unbind or reset reply both end in onConfigError, like the
        // pairing failures below.
        switch (message.what) {
            case 111:
            case 112:
                onConfigError(message.what);
                break;

            // A poll step, posted first by waitForConfigResult and then again after each retry
            // delay.
            case 403:
                checkDeviceOnline();
                break;

            case 405:
                notifyConfigSuccess();
                break;

            case 400:
            case 402:
            case 406:
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
                onConfigError(message.what);
                break;

            // Connected on the Wi‑Fi path, so the credentials are sent next.
            case 407:
                configStatus = STATUS_CONFIGURING;
                sendWifiInfo();
                break;

            // The device accepted the credentials, so the online wait starts.
            case 401:
                waitForConfigResult();
                break;

            // The message object must be a Result; its payload is turned into a string for the dp
            // listeners.
            case 300:
                notifyDpStatus(String.valueOf(((Result) message.obj).getObj()));
                break;

            // Codes not handled here, such as 207 from stopConfig, go to the base class, and its
            // return value is passed on.
            default:
                return super.handleMessage(message);
        }
        return false;
    }


    private void onConfigError(int msgWhat) {
        L.d(TAG, "onErrorPrint() called with: code = [" + msgWhat + "], disconnect address = " + pairBean.address);
        // The BLE link is dropped before listeners hear of the error. The message code is mapped
        // to a config error code and a hint text.
        BleClientManager.getInstance().getClient().disconnect(pairBean.address);
        notifyConfigError(BleStatusCodes.toConfigCode(msgWhat), BleStatusCodes.describeWithHint(msgWhat));
    }

}
