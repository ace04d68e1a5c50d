/*
 * Drives one BLE device session: it builds encrypted commands for pairing, key exchange,
 * data-point publishing, unbind, factory reset, time sync and firmware upgrade, and feeds each
 * parsed notification back into that flow. Outgoing work goes through sendRequest as BleCommand
 * builds whose secretKey and encryptType pair up with the indices of getSecretKey. Most commands
 * use the key derived from loginKey plus the srand that the device-info reply stores in pairInfo,
 * so that reply must arrive before those keys are non-empty. Incoming frames go from handleFrame
 * through packetParser to handleResponse, which updates pairInfo, mCache or otaManager and posts
 * numbered messages to handler. The upgrade is a chain of requests and replies: code 12, 13 and
 * 14, then code 15 repeated, then 16, with message 302 starting the code 13 step.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.OTAOffsetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAResultRep;
import com.tuya.sdk.ble.core.packet.bean.OTASendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAStartRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Controller for one device connection. The shared state (pairInfo, handler, business, mCache,
 * lastConnectTime) comes from BleAbstractController, and this class fills in the protocol-specific
 * commands and reply handling.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleController extends BleAbstractController implements BleControllerApi {

    private static final String LOG_TAG = "tyble_ControllerV2";
    /**
     * Parser for notification frames. It is built with this controller, so it can reach controller
     * state such as getSecretKey while it decodes.
     */
    private PacketParser packetParser = new PacketParser(this);

    /**
     * Upgrade state holder. It stays null until the first startUpgrade and is reused while
     * isInOta() is true, so OTA reply handlers and startOtaSession assume it has been set.
     */
    private OtaUpgradeDataModel otaManager;

    /**
     * This controller has no data channel, so the listener always gets onFail(-1, "not support")
     * straight away.
     */
    @Override
    public void startDataChannel(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }
    /**
     * Only file types 0 and 1 are accepted, and any other type is rejected before any state
     * changes. The controller keeps an existing otaManager while an upgrade is running, so a
     * second call during OTA reuses the first call's file and address.
     */
    @Override
    public void startUpgrade(String advertisingAddress, int fileType, String url, OnBleUpgradeListener onBleUpgradeListener) {
        if (fileType != 0 && fileType != 1){
            onBleUpgradeListener.onFail("error", "type not support");
            return;
        }
        // A new OtaUpgradeDataModel is created only when no upgrade is running. It shares this
        // handler, which is how its events come back through handleMessage.
        if (!isInOta()){
            otaManager = new OtaUpgradeDataModel(handler, fileType, url, advertisingAddress);
        }

        // For file type 1 the url value is also stored in pairInfo.mv before the upgrade starts.
        // It replaces whatever the device-info reply wrote there.
        if (fileType == 1){
            pairInfo.mv = url;
        }
        // The base class starts the upgrade. startOtaSession and the reply handlers below read
        // otaManager, so it must already be set at this point.
        super.startUpgrade(fileType, onBleUpgradeListener);
    }
    @Override
    public void unbind(final IResultCallback iResultCallback) {

        // Unbind is code 5 with an empty payload, sent under the srand-derived key (type 5). The
        // device's own reply is handled separately in handleResponse case 5.
        sendRequest(new BleCommand.Builder()
                .sn(0)
                .code(5)
                .data(new byte[]{})
                .length(0)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                        iResultCallback.onSuccess();
                        // On success the caller is told first, and release() runs 2000 ms later.
                        // On error, release() runs at once after the error callback.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 2000L);
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                        iResultCallback.onError("error", error.getMessage());
                        release();
                    }
                })
                .build());
    }

    /**
     * Factory reset has the same shape as unbind but uses code 6. The success path delays
     * release() by 2000 ms and the error path releases at once, and the device reply is handled in
     * handleResponse case 6.
     */
    @Override
    public void reset(final IResultCallback iControlCallback) {
        L.i(LOG_TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");


        sendRequest(new BleCommand.Builder()
                .sn(0)
                .code(6)
                .data(new byte[]{})
                .length(0)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 2000L);
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                        iControlCallback.onError("error", error.getMessage());
                        release();
                    }
                })
                .build());
    }

    /**
     * Builds the pairing payload as uuid, then loginKey, then devId zero-padded to 22 bytes. The
     * key depends on whether the device is still unconfigured.
     */
    @Override
    void startPairing() {
        byte[] uuid = StringUtils.getBytes(pairInfo.uuid);
        byte[] loginKey = StringUtils.getBytes(pairInfo.loginKey);
        byte[] devId = StringUtils.getBytes(pairInfo.devId);
        // devId must encode to at most 22 bytes, or the padding size goes negative and allocating
        // the array throws. For example, a 20-byte devId gets 2 zero bytes, so that part of the
        // payload is always 22 bytes long.
        byte[] devIdPadding = new byte[22 - devId.length];
        Arrays.fill(devIdPadding, (byte) 0x00);

        List<byte[]> byteArrays = new ArrayList<>();
        byteArrays.add(uuid);
        byteArrays.add(loginKey);
        byteArrays.add(devId);
        byteArrays.add(devIdPadding);
        // The layout is uuid bytes, loginKey bytes, devId bytes, then padding, in that order. No
        // length prefixes are added, so the receiver depends on fixed field sizes.
        byte[] pairRequest = ByteUtils.concat(byteArrays);

        BleCommand.Builder pairBuild;
        // An unconfigured device has no session key yet, so pairing uses buildDeviceAuthKey (type
        // 2). A configured device uses the srand key (type 5). The callbacks only log, because the
        // pairing outcome arrives as a code 1 reply in handleResponse.
        if (pairInfo.isNoConfig()) {
            pairBuild = new BleCommand.Builder()
                    .sn(0)
                    .code(1)
                    .data(pairRequest)
                    .length(pairRequest.length)
                    .secretKey(buildDeviceAuthKey())
                    .encryptType(2)
                    .callback(new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(LOG_TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception error) {
                            L.e(LOG_TAG, "onError: " + error.getMessage());

                        }
                    });
        } else {
            pairBuild = new BleCommand.Builder()
                    .sn(0)
                    .code(1)
                    .data(pairRequest)
                    .length(pairRequest.length)
                    .secretKey(getSrandSecretKey())
                    .encryptType(5)
                    .callback(new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(LOG_TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception error) {
                            L.e(LOG_TAG, "onError: " + error.getMessage());

                        }
                    });
        }
        // Only the builder differs between the two branches. The same send path is used for both.
        sendRequest(pairBuild.build());
    }

    /**
     * There is no data channel to stop, since startDataChannel never opens one.
     */
    @Override
    public void stopDataChannel() {
    }

    /**
     * Publishes data points as one code 2 command. The callback reports whether the command went
     * through; the device's own status reply is only logged in handleResponse case 2.
     */
    @Override
    public void publishDps(String devId, String dps, final IResultCallback iControlCallback) {
        L.i(LOG_TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logConnect("[publish] dps = " + dps);
        // Publishing is refused during an upgrade, so data-point traffic does not interleave with
        // the blocking OTA requests.
        if (isInOta()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(LOG_TAG, "now is upgrade ota");
            logConnect("[send][error]now is upgrade ota");
            return;
        }
        // DpRequestBuilder returns parallel lists of ids, types and packages. All three must be
        // present and the id list non-empty, otherwise the caller gets an error and nothing is
        // sent.
        DpRequestBuilder.DpRequestResult dpRequestResult = DpRequestBuilder.buildRequests(2, devId, dps);
        if (dpRequestResult.dpIds == null || dpRequestResult.dpTypes == null || dpRequestResult.packages == null
                || dpRequestResult.dpIds.size() == 0) {
            L.e(LOG_TAG, "sendDps dpIdList is empty");
            logConnect("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // The three parallel lists are packed into one multi-point payload, so every valid data
        // point in the dps string goes out in a single command.
        byte[] dpsRequest = PacketCodec.buildMultiPacket(dpRequestResult.dpIds, dpRequestResult.dpTypes, dpRequestResult.packages);

        sendRequest(new BleCommand.Builder()
                .sn(0)
                .code(2)
                .data(dpsRequest)
                .length(dpsRequest.length)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                        logConnect("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                        logConnect("[publish] error " + error.getMessage());
                        iControlCallback.onError("error", error.getMessage());
                    }
                })
                .build());
        // The connection timestamp is updated after the request is queued, not when it completes.
        lastConnectTime = System.currentTimeMillis();
    }

    // Returns the secret key for the given key index (1..5).
    @Override
    public byte[] getSecretKey(int i) {
        // The indices match the encryptType values used by the builders here: 1 server auth key, 2
        // device auth key, 3 empty key, 4 login key, 5 srand key. Any other index returns null.
        switch (i) {
            case 1:
                return getServerAuthKeyBytes();
            case 2:
                return buildDeviceAuthKey();
            case 3:
                return getEmptySecretKey();
            case 4:
                return getLoginKeySecretKey();
            case 5:
                return getSrandSecretKey();
            default:
                return null;
        }
    }

    /**
     * Entry point for device notifications. Each frame is logged as hex before parsing, so
     * undecodable frames still leave a trace.
     */
    @Override
    void handleFrame(UUID service, UUID charac, byte[] frame) {
        L.d(LOG_TAG, "onNotificationReceived: " + ByteUtils.toHexString(frame));
        logConnect("received: " + ByteUtils.toHexString(frame));
        // A null parse result drops the frame. A result whose reps reports failure is still passed
        // on, because each handleResponse case decides whether to ack, post an error message or
        // only log.
        Ret parse = packetParser.parse(frame);
        if (parse != null) {
            if (!parse.reps.success()) {
                L.e(LOG_TAG, "onNotificationReceived: parse error " + parse);
            }
            logConnect("[parsed] " + parse);
            handleResponse(parse);
        }
    }

    /**
     * After pairing, a code 3 request with an empty payload is sent under the srand key. Its reply
     * is only logged, in handleResponse case 3.
     */
    @Override
    void onPaired() {
        sendRequest(new BleCommand.Builder()
                .sn(0)
                .code(3)
                .data(new byte[]{})
                .length(0)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                })
                .build());
    }

    /**
     * Configuration starts with the key exchange, which fetchAuthKey chooses according to whether
     * the device is already configured.
     */
    @Override
    void onConfigStart() {
        fetchAuthKey();
    }

    /**
     * Dispatches on the reply's command code. In every case a reply whose reps has the wrong type
     * is silently ignored, and a failed reps mostly just logs. The OTA cases post 304 on failure,
     * and the two data-point report cases send a negative ack.
     */
    private void handleResponse(Ret parse) {
        L.w(LOG_TAG, "dealWithResponse: parse = " + parse);
        switch (parse.code) {
            // Both time-request cases answer through syncTime with the request's own sn and code.
            // syncTime uses the code to pick the compact or the detailed time format.
            case 32786: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof Time2ReqRep) {
                        int commandType = parse.code;
                        int sn = parse.sn;
                        syncTime(sn, commandType);
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + parse);
                }
                break;
            }
            case 32785: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof Time1ReqRep) {
                        int commandType = parse.code;
                        int sn = parse.sn;
                        syncTime(sn, commandType);
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + parse);
                }
                break;
            }
            // Timed data-point report: the ack (status 0) goes out before the cache is updated,
            // and the report's dpTime is kept with the values.
            case 32771: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof TimeDpsReportRep) {
                        int commandType = parse.code;
                        int sn = parse.sn;
                        sendBooleanCommand(commandType, sn, true);
                        mCache.updateDpStatus(((TimeDpsReportRep) parse.reps).dpTime, ((TimeDpsReportRep) parse.reps).bleDpResponseBean);
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + parse);
                    sendBooleanCommand(32771, parse.sn, false);
                }
                break;
            }
            // Plain data-point report: it is acked with the same code and sn, then cached with
            // time 0, because this report type has no timestamp.
            case 32769: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof DpsReportRep) {
                        sendBooleanCommand(32769, parse.sn, true);
                        mCache.updateDpStatus(0, ((DpsReportRep) parse.reps).bleDpResponseBean);
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_DP parse error " + parse);
                    sendBooleanCommand(32769, parse.sn, false);
                }
                break;
            }
            // Pairing reply: bindStatus true marks pairInfo as paired and posts 108, false posts
            // 107. A failed parse posts nothing, so the flow then waits for whatever else the
            // handler does.
            case 1: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof PairRep) {
                        if (((PairRep) parse.reps).bindStatus) {
                            L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR  bind success");
                            pairInfo.isPaired = true;
                            handler.sendEmptyMessage(108);
                        } else {
                            L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR bind fail");
                            handler.sendEmptyMessage(107);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + parse);
                }
                break;
            }
            case 2: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof DpsSendRep) {
                        L.i(LOG_TAG, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + ((DpsSendRep) parse.reps).status);
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DPS parse error " + parse);
                }
                break;
            }
            // Unbind and reset replies both post 112 first, whatever the status. Then they record
            // the result, with an empty message on success or the status text on failure.
            case 5: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof UnbindRep) {
                        boolean unbindRet = ((UnbindRep) parse.reps).status;
                        L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                        handler.sendEmptyMessage(112);
                        if (unbindRet) {
                            recordDeleteResult(true, "");
                        } else {
                            recordDeleteResult(false, "unbindRet = " + unbindRet);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_UNBIND parse error " + parse);
                }
                break;
            }
            case 6: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof ResetRep) {
                        boolean resetRet = ((ResetRep) parse.reps).status;
                        L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                        handler.sendEmptyMessage(112);
                        if (resetRet) {
                            recordDeleteResult(true, "");
                        } else {
                            recordDeleteResult(false, "resetRet = " + resetRet);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error " + parse);
                }
                break;
            }
            case 3: {

                if (parse.reps.success()) {
                    if (parse.reps instanceof DeviceStatusSendRep) {
                        L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + ((DeviceStatusSendRep) parse.reps).status);
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + parse);
                }
                break;
            }
            // Device-info reply: it copies the device's versions, srand, auth key and flags into
            // pairInfo. buildDeviceAuthKey and getSrandSecretKey read srand and authKey, so keys
            // requested before this reply come back empty.
            case 0: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof DeviceInfoRep) {
                        DeviceInfoRep deviceInfoRep = (DeviceInfoRep) parse.reps;
                        pairInfo.dv = deviceInfoRep.deviceVersion;
                        pairInfo.pv = deviceInfoRep.protocolVersion;
                        pairInfo.srand = deviceInfoRep.srand;
                        pairInfo.authKey = deviceInfoRep.authKey;
                        pairInfo.oldDevId = deviceInfoRep.devId;
                        pairInfo.mv = deviceInfoRep.mcuVersion;
                        pairInfo.newAuthKey = deviceInfoRep.newAuthKey;

                        // An unconfigured device stops with 101 if it is already bound elsewhere
                        // and goes on with 102 if it is not. A configured device posts 117.
                        if (pairInfo.isNoConfig()) {
                            if (deviceInfoRep.isBind) {
                                L.e(LOG_TAG, "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
                                handler.sendEmptyMessage(101);
                            } else {
                                handler.sendEmptyMessage(102);
                            }
                        } else {
                            //已经配网过
                            handler.sendEmptyMessage(117);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_INFO parse error " + parse);
                }
                break;
            }
            // OTA start reply: the transfer goes on only if the device allows the update and
            // reports otaVersion 3. The device's maxLimit then sets the packet size before the
            // file is loaded; any other outcome posts 304.
            case 12: {
                logOta("[receive] ret = " + parse);
                if (parse.reps.success()) {
                    if (parse.reps instanceof OTAStartRep) {
                        if (!((OTAStartRep) parse.reps).allowUpdate) {
                            handler.sendEmptyMessage(304);
                        } else {
                            if (((OTAStartRep) parse.reps).otaVersion == 3) {
                                otaManager.setPacketSize(((OTAStartRep) parse.reps).maxLimit);
                                otaManager.loadPackageFile();
                            } else {
                                handler.sendEmptyMessage(304);
                            }
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_OTA_START parse error " + parse);
                    handler.sendEmptyMessage(304);
                }
                break;
            }
            // OTA offset reply: the device's offset overrides the one requested, and data sending
            // starts from there with the first code 15 package.
            case 14: {
                logOta("[receive] ret = " + parse);
                if (parse.reps.success()) {
                    if (parse.reps instanceof OTAOffsetRep) {
                        otaManager.setOffset(((OTAOffsetRep) parse.reps).offset);
                        // This starts the loop: each later code 15 reply with state 0 calls
                        // sendNextOtaPackage again, until the data runs out and code 16 is sent.
                        sendNextOtaPackage();
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_OTA_OFFSET parse error " + parse);
                    handler.sendEmptyMessage(304);
                }
                break;
            }
            // Final OTA result: state 0 posts 305, any other state or a failed parse posts 304,
            // the same message that every other OTA error branch here posts.
            case 16: {
                logOta("[receive] ret = " + parse);
                if (parse.reps.success()) {
                    if (parse.reps instanceof OTAResultRep) {
                        if (((OTAResultRep) parse.reps).state == 0) {
                            handler.sendEmptyMessage(305);
                        } else {
                            handler.sendEmptyMessage(304);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + parse);
                    handler.sendEmptyMessage(304);
                }
                break;
            }
            case 13: {
                logOta("[receive] ret = " + parse);
                if (parse.reps.success()) {
                    if (parse.reps instanceof OTAFileRep) {
                        if (((OTAFileRep) parse.reps).state == 0) {
                            // A state of 0 means the device accepted the start package; the
                            // manager then decides where to resume, and that offset is logged
                            // and sent to the device as the offset request.
                            int resumeOffset = otaManager.checkResumeOffset(((OTAFileRep) parse.reps));
                            logOta(String.valueOf(resumeOffset));
                            sendOtaOffset(resumeOffset);
                        } else {
                            handler.sendEmptyMessage(304);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_OTA_FILE parse error " + parse);
                    handler.sendEmptyMessage(304);
                }
                break;
            }
            // Per-package ack: state 0 sends the next package, anything else aborts with 304. This
            // case is the last in the switch, so it needs no break.
            case 15: {
                if (parse.reps.success()) {
                    if (parse.reps instanceof OTASendRep) {
                        if (((OTASendRep) parse.reps).state == 0) {
                            sendNextOtaPackage();
                        } else {
                            logOta("[receive][error] ret = " + parse);
                            handler.sendEmptyMessage(304);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + parse);
                    logOta("[receive][error] ret = " + parse);
                    handler.sendEmptyMessage(304);
                }
            }
        }

    }

    /**
     * Key-exchange command: code 0 with an empty payload, where the key, the optional random value
     * and the encryption type come from the caller. fetchAuthKey is its only caller in this class,
     * passing either the server key plus random with type 1 or the login key with null random and
     * type 4.
     */
    private void sendCommand(byte[] prefix, byte[] suffix, int type) {
        sendRequest(new BleCommand.Builder()
                .sn(0)
                .code(0)
                .data(new byte[]{})
                .length(0)
                .secretKey(prefix)
                .random(suffix)
                .encryptType(type)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                })
                .build());
    }

    /**
     * Reports 0 until startUpgrade has created otaManager.
     */
    @Override
    int getUpgradePercent() {
        return otaManager != null ? otaManager.getProgressPercent() : 0;
    }

    /**
     * Key index 1: the server-issued key stored as a hex string, converted to bytes. It is empty
     * when unset, including after a failed auth-key request sets it to "".
     */
    public byte[] getServerAuthKeyBytes() {
        L.i(LOG_TAG, "getSecretKey1() called");
        logConnect("[secretKey]getSecretKey1");
        if (!TextUtils.isEmpty(pairInfo.serverAuthKey)) {
            return ByteUtils.hexToBytes(pairInfo.serverAuthKey);
        }
        return new byte[0];
    }

    /**
     * Key index 3 is always a new zero-length array.
     */
    public byte[] getEmptySecretKey() {
        logConnect("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Key index 2: PacketCodec.digestOrRandom over (base key + srand). The base key is the server
     * key bytes when newAuthKey is set, otherwise digestOrRandom of the authKey string's bytes.
     * The result is empty until the device-info reply has supplied both srand and authKey.
     */
    public byte[] buildDeviceAuthKey() {
        L.i(LOG_TAG, "getSecretKey2() called");
        logConnect("[secretKey]getSecretKey2");
        if (!(pairInfo.srand == null || pairInfo.authKey == null)) {
            // With newAuthKey set, this depends on serverAuthKey having been fetched; if it is
            // empty, only srand goes into the outer call.
            return PacketCodec.digestOrRandom(
                    ByteUtils.concat(
                            pairInfo.newAuthKey ? getServerAuthKeyBytes() : PacketCodec.digestOrRandom(
                                    pairInfo.authKey.getBytes()
                            ),
                            pairInfo.srand
                    )
            );
        }
        return new byte[0];
    }

    /**
     * Key index 4: PacketCodec.digestOrRandom over the login key bytes, or empty when no login key
     * is set. fetchAuthKey uses it for devices that are already configured.
     */
    public byte[] getLoginKeySecretKey() {
        L.i(LOG_TAG, "getSecretKey4() called");
        logConnect("[secretKey]getSecretKey4");
        if (TextUtils.isEmpty(pairInfo.loginKey)) {
            return new byte[0];
        }
        return PacketCodec.digestOrRandom(
                StringUtils.getBytes(pairInfo.loginKey)
        );
    }

    /**
     * Key index 5: PacketCodec.digestOrRandom over loginKey bytes followed by srand. Almost every
     * command here uses it, so it needs both a login key and a processed device-info reply,
     * otherwise it is empty.
     */
    public byte[] getSrandSecretKey() {
        L.i(LOG_TAG, "getSecretKey5() called");
        logConnect("[secretKey]getSecretKey5");
        if (TextUtils.isEmpty(pairInfo.loginKey) || pairInfo.srand == null) {
            return new byte[0];
        }
        return PacketCodec.digestOrRandom(
                ByteUtils.concat(StringUtils.getBytes(pairInfo.loginKey), pairInfo.srand)
        );
    }

    /**
     * First OTA request: code 12 whose only payload is the file-type byte. otaManager must be
     * non-null, which startUpgrade guarantees. The device's answer is handled in handleResponse
     * case 12.
     */
    @Override
    void startOtaSession() {
        byte[] otaRequest = new byte[]{(byte) otaManager.getFileType()};
        XRequest xRequest = new BleCommand.Builder()
                .sn(0)
                .code(12)
                .data(otaRequest)
                .length(otaRequest.length)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                })
                .build();
        // BLOCK level is set on each OTA request in this class, after build() and before
        // sendRequest.
        xRequest.setLevel(XRequest.Level.BLOCK);
        sendRequest(xRequest);

        logOta("request OTA");
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * Asks the device to resume from offset, as code 14 with BLOCK level. The device answers with
     * the offset it actually accepts, handled in case 14.
     */
    private void sendOtaOffset(int offset) {
        // Payload is one file-type byte followed by the int offset.
        byte[] result = ByteUtils.concat(
                new byte[]{(byte) otaManager.getFileType()},
                ByteUtils.intToBytes(offset)
        );
        XRequest xRequest = new BleCommand.Builder()
                .sn(0)
                .code(14)
                .data(result)
                .length(result.length)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                }).build();
        xRequest.setLevel(XRequest.Level.BLOCK);
        sendRequest(xRequest);
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * Unconfigured devices get a key from the server before the key-exchange command. Configured
     * devices skip the network and send the login-key command (type 4) at once.
     */
    private void fetchAuthKey() {
        if (pairInfo.isNoConfig()) {
            business.requestAuthKey(pairInfo.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.d(LOG_TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // On failure the server key is cleared, so getServerAuthKeyBytes returns empty
                    // afterwards, and 110 is posted.
                    pairInfo.serverAuthKey = "";
                    handler.sendEmptyMessage(110);
                    logConnect("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s2) {
                    L.i(LOG_TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s2 + "]");
                    logConnect("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s2 + "]");
                    // A late success is ignored once configuration has ended, so a slow server
                    // reply sends no command into a session that has moved on.
                    if (!isConfiguring()) {
                        return;
                    }
                    // If the server says the device is already bound, the server's details are
                    // kept in configError for the error report and 114 is posted instead of
                    // sending any command.
                    if (TextUtils.equals(authKeyBean.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                        configError = new ConfigErrorBean();
                        configError.devId = authKeyBean.getDevId();
                        configError.errorCode = authKeyBean.getErrorCode();
                        configError.errorMsg = authKeyBean.getErrorMsg();
                        configError.iconUrl = authKeyBean.getIconUrl();
                        configError.name = authKeyBean.getName();
                        handler.sendEmptyMessage(114);
                    } else {
                        pairInfo.serverAuthKey = authKeyBean.encryptedAuthKey;
                        // The new server key must be stored before getServerAuthKeyBytes reads it for this
                        // request.
                        sendCommand(getServerAuthKeyBytes(), ByteUtils.hexToBytes(authKeyBean.random), 1);
                    }
                }
            });
        } else {
            // There is no random suffix on this path. Type 4 matches getLoginKeySecretKey in
            // getSecretKey.
            sendCommand(getLoginKeySecretKey(), null, 4);
        }
    }

    /**
     * Sends the file header built by otaManager for this product as code 13. It runs when
     * handleMessage receives 302, and the reply in case 13 leads to sendOtaOffset.
     */
    private void sendOtaStartPackage() {
        byte[] startPackage = otaManager.buildStartPackage(pairInfo.productId);
        XRequest xRequest = new BleCommand.Builder()
                .sn(0)
                .code(13)
                .data(startPackage)
                .length(startPackage.length)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                }).build();
        xRequest.setLevel(XRequest.Level.BLOCK);
        sendRequest(xRequest);
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * Gets the server time, then replies to the device's time request with the original sn. If the
     * request fails nothing is sent back, so the device gets no answer.
     */
    private void syncTime(final int sn, final int type) {
        business.requestServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(LOG_TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logConnect("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(LOG_TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                logConnect("update Time = " + aLong);
                // The server value is multiplied by 1000 before use as milliseconds. The request
                // code picks the format: the compact request (the one parsed as Time1ReqRep) gets
                // decimal text, the other gets calendar fields.
                if (type == 32785) {
                    sendTime(aLong * 1000, sn);
                } else if (type == 32786) {
                    sendTimeDetailed(aLong * 1000, sn);
                }
            }
        });
    }

    /**
     * Payload is the millisecond time as 13 ASCII decimal digits followed by the zone offset in
     * little-endian form. It is sent under the request's own code and sn.
     */
    private void sendTime(long time, int sn) {

        String temp = String.valueOf(time);
        StringBuilder stringBuilder = new StringBuilder(temp);
        // Pads with leading zeros to 13 characters. A 12-digit value such as 999999999999 becomes
        // "0999999999999", and a value already 13 or more digits long is left unchanged.
        for (int i = temp.length(); i < 13; i++) {
            stringBuilder.insert(0, "0");
        }
        byte[] result = StringUtils.getBytes(stringBuilder.toString());

        byte[] zone = ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset());

        logConnect("update Time = " + stringBuilder.toString() + ",zone=  " + TimeZoneUtils.getTimeZoneOffset());
        byte[] data = ByteUtils.concat(result, zone);
        sendRequest(new BleCommand.Builder()
                .sn(sn)
                .code(32785)
                .data(data)
                .length(data.length)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                })
                .build());

    }

    /**
     * Payload is 7 single-byte calendar fields (year, month, day, hour, minute, second, weekday)
     * followed by the little-endian zone offset.
     */
    private void sendTimeDetailed(long time, int sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Subtracting the default zone offset makes the fields show UTC wall time. For example,
        // with a zone offset of +28800000 ms (UTC+8), a local 16:00 becomes 08:00.
        calendar.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(time));

        // The year is stored as an offset from 2000 in one byte, so year 20YY becomes YY. Adding 1
        // to the month turns the Calendar 0–11 range into 1–12.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sed = calendar.get(Calendar.SECOND);
        // Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives Sunday 0 through
        // Saturday 6.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        logConnect("update2 Time " + " year = " + year + ",month = " + month + ",day = " + day
                + ",hour = " + hour + ",min = " + min + ",sec = " + sed + ",week= " + week + ", zone = " + TimeZoneUtils.getTimeZoneOffset());
        byte[] timeDetailed = ByteUtils.concat(
                new byte[]{(byte) year, (byte) month, (byte) day, (byte) hour, (byte) min, (byte) sed, (byte) week},
                ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset())
        );

        sendRequest(new BleCommand.Builder()
                .sn(sn)
                .code(32786)
                .data(timeDetailed)
                .length(timeDetailed.length)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                })
                .build());
    }

    // Acknowledges a device report: 0 on success, 1 on failure.
    private void sendBooleanCommand(int type, int sn, boolean isSuccess) {
        // The ack reuses the report's code and sn, so the device can match it to that report.
        byte[] status = new byte[]{isSuccess ? (byte) 0 : (byte) 1};

        sendRequest(new BleCommand.Builder()
                .sn(sn)
                .code(type)
                .data(status)
                .length(status.length)
                .secretKey(getSrandSecretKey())
                .encryptType(5)
                .callback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception error) {
                        L.e(LOG_TAG, "onError: " + error.getMessage());
                    }
                })
                .build());


    }

    /**
     * Handles the two upgrade messages this subclass owns and passes every other one to the base
     * class. Message 302 sends the OTA file header, and 303 is turned into 304. Both handled cases
     * return false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.d(LOG_TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            case 302: {
                sendOtaStartPackage();
                break;
            }
            case 303: {
                handler.sendEmptyMessage(304);
                break;
            }
            default:
                return super.handleMessage(msg);
        }

        return false;
    }

    /**
     * Sends the next OTA data package, or the end-of-transfer command once otaManager has no more
     * data. It is called from the code 14 and code 15 reply handlers.
     */
    private void sendNextOtaPackage() {
        // Message 306 is posted on every call, before the OTA-state check, so it still goes out
        // when the transfer has already stopped.
        handler.sendEmptyMessage(306);

        logOta("[send] sendOTAData3 percent = " + otaManager.getProgressPercent() + "%, index = " + otaManager.getPackageIndex());
        // If the upgrade is no longer running, nothing more is sent, which ends the package loop.
        if (!isInOta()) {
            logOta("[ota error] isOta Status = false");
            return;
        }
        XRequest xRequest;
        byte[] sendOtaData = otaManager.getRequestPackage();
        // getRequestPackage returning null is the only signal that all data has been sent.
        if (sendOtaData != null) {
            xRequest = new BleCommand.Builder()
                    .sn(0)
                    .code(15)
                    .data(sendOtaData)
                    .length(sendOtaData.length)
                    .secretKey(getSrandSecretKey())
                    .encryptType(5)
                    .callback(new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(LOG_TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception error) {
                            L.e(LOG_TAG, "onError: " + error.getMessage());
                        }
                    }).build();
            // Only the data packages are flagged as data packets; the code 16 end command is not
            // flagged.
            xRequest.setDataPacket(true);
        } else {
            // No data left: send the end-of-transfer command
            byte[] startNext = new byte[]{(byte) otaManager.getFileType()};
            xRequest = new BleCommand.Builder()
                    .sn(0)
                    .code(16)
                    .data(startNext)
                    .length(startNext.length)
                    .secretKey(getSrandSecretKey())
                    .encryptType(5)
                    .callback(new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(LOG_TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception error) {
                            L.e(LOG_TAG, "onError: " + error.getMessage());
                        }
                    }).build();
        }
        // Both branches are sent at BLOCK level and update lastConnectTime, like the other OTA
        // requests here.
        xRequest.setLevel(XRequest.Level.BLOCK);
        sendRequest(xRequest);
        lastConnectTime = System.currentTimeMillis();
    }

}
