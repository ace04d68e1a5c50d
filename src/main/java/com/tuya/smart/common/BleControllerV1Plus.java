/*
 * Runs one BLE device over the V1 Plus protocol. It builds keyed command frames with BleX1Request
 * and sends them, passes incoming notifications to BLEJniLib for parsing, and turns each parsed
 * bean into a type and result code that moves pairing, data point updates, time sync and OTA
 * forward. Shared state lives in pairInfo (keys, device random, versions, paired flag), mCache and
 * the handler from BleAbstractController. Progress is reported mostly by posting numbered messages
 * to that handler. Key derivation is gathered in getSecretKey, whose five variants hash different
 * mixes of the server auth key, the login key and the device random.
 */
package com.tuya.smart.common;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseSecretBean;
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BleControllerV1Plus extends BleAbstractController implements BleControllerApi {
    private static final String TAG2 = "tyble_ControllerV1_PLUS";
    /**
     * Passed to every parseResponse call as the decode target. It holds a reference back to this
     * controller.
     */
    private V1PlusDataReceiver notificationDecoder = new V1PlusDataReceiver(this); //接收的数据解析器
    /**
     * Receives the raw frames that arrive on the data characteristic. Its device address and id
     * are set only after a successful pair reply, and its listener is cleared when the device
     * sends time subtype 0x84.
     */
    private DataChannelController dataChannel = new DataChannelController();
    /**
     * Stays null until the first startUpgrade. getUpgradePercent, the type 12 reply and
     * sendNextOtaPackage all read it.
     */
    private BleUpgradeDataModel otaHelper;

    @Override
    public void startDataChannel(DataChannelListener dataChannelListener) {
        // Only stores the listener. Frames reach it later through handleFrame when they arrive on
        // the data characteristic.
        dataChannel.setListener(dataChannelListener);
    }

    @Override
    public void unbind(IResultCallback callback) {
        // Unbinding is the same as reset: it sends the code 6 command and then releases the
        // connection.
        reset(callback);
    }

    @Override
    public void startUpgrade(String s, int i, String s1, OnBleUpgradeListener upgradeListener) {
        //检测是否是重复OTA
        if (!isInOta()) {
            // While an OTA is already running, the existing helper is kept, so its package index
            // and progress carry on. A new helper is built from the file path s and the handler
            // only when no OTA is in progress.
            otaHelper = new BleUpgradeDataModel(handler, s);
        }
        // The base class is told to start the upgrade in both cases, with i and the listener
        // passed through unchanged.
        super.startUpgrade(i, upgradeListener);
    }

    @Override
    void onPaired() {
        // Sends an empty code 4 frame with the login key plus device random digest under security
        // flag 5. That is the same key and flag used by every command sent after login. The result
        // is only logged.
        XRequest request = new BleX1Request.Builder()
                .setCode(4)
                .setInput(new byte[0])
                .setLength(0)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                })
                .build();
        sendRequest(request);
    }

    @Override
    void onConfigStart() {
        // The configuration step starts by getting or deriving the key for the first code 0
        // command.
        fetchAuthKey();
    }

    @Override
    void startPairing() {
        // Pairing is a login request. Its key and security flag depend on whether the device is
        // already configured.
        sendLoginRequest();
    }

    /**
     * Frames on any characteristic other than the data characteristic go through the JNI parser.
     * Data characteristic frames skip parsing and go straight to dataChannel. Each parsed bean is
     * reduced to a type and a result value, both -1 by default, so a bean of an unlisted class
     * ends up in the default branch and is ignored.
     */
    @Override
    void handleFrame(UUID serviceId, UUID characteriId, byte[] data) {
        //将接收到的数据交给BLEJniLib解析
        if (!BleGattUuids.DATA_CHAR_UUID.equals(characteriId)) {
            L.d(TAG2, "onCharacteristicChanged.... bytes " + ByteUtils.toHexString(data));
            logConnect("receive:[" + ByteUtils.toHexString(data) + "]");
            Object ret = BLEJniLib.getInstance().parseResponse(data, notificationDecoder);
            // A null result means the bytes were only part of a frame. Nothing is done until the
            // parser returns a complete bean.
            if (ret == null) {
                L.i(TAG2, "onNotificationReceived: wait for next package");
                return;
            }
            L.d(TAG2, "onCharacteristicChanged  .... ret " + ret.toString());
            // The login key is written as *** when set and as empty when not, so its value never
            // reaches the connect log.
            logConnect("Parse:[" + ret.toString() + "]，localKey = [" + (TextUtils.isEmpty(pairInfo.loginKey) ? "" : "***") + "]");
            int type = -1;
            int normalRet = -1;
            if (ret instanceof BLEDevInfoBean) {
                type = 0;
            } else if (ret instanceof NormalResponseBean) {
                NormalResponseBean responseBean = (NormalResponseBean) ret;
                type = responseBean.getType();
                normalRet = responseBean.getData();
            } else if (ret instanceof ExtTypeResponseBean) {
                ExtTypeResponseBean extRet = (ExtTypeResponseBean) ret;
                type = extRet.type;
                normalRet = extRet.subType;
            } else if (ret instanceof TimeDpResponseBean) {
                TimeDpResponseBean extRet = (TimeDpResponseBean) ret;
                type = extRet.type;
                normalRet = extRet.subType;
            } else if (ret instanceof BLEDpResponseBean) {
                BLEDpResponseBean bean = (BLEDpResponseBean) ret;
                type = bean.getType();
            } else if (ret instanceof NormalResponseSecretBean) {
                type = ((NormalResponseSecretBean) ret).getType();
                byte[] responseData = ((NormalResponseSecretBean) ret).getData();
                if (null != responseData && 0 != responseData.length) {
                    // Masking keeps the first byte in the range 0 to 255. A byte of 0x81 compares
                    // equal to 0x81 in the switch below instead of being read as -127.
                    normalRet = responseData[0] & 0xff;
                }
            } else if (ret instanceof BLEOtaBean) {
                BLEOtaBean bean = (BLEOtaBean) ret;
                L.d(TAG2, "notify BLEOtaBean   .... status " + bean.getStatus());
                logOta("notify BLEOtaBean   .... status " + bean.getStatus());
                final int status = bean.getStatus();
                // An OTA result is acted on at once and the method returns. Status 0 posts 305,
                // and status 1 or any other value posts 304.
                switch (status) {
                    case 0x00:
                        logOta("[upload][SUCCESS] upgrade success!");
                        handler.sendEmptyMessage(305);
                        break;
                    case 0x01:
                        //升级出错
                        logOta("[upload][ERROR] upgrade fail");
                        handler.sendEmptyMessage(304);
                        break;
                    default:
                        logOta("[upload][ERROR] upgrade fail unknown");
                        handler.sendEmptyMessage(304);
                        break;
                }
                return;
            } else if (ret instanceof OTA2AccessBean) {
                type = ((OTA2AccessBean) ret).getType();
                normalRet = ((OTA2AccessBean) ret).getStatus();
            } else if (ret instanceof OTA2IndexBean) {
                type = ((OTA2IndexBean) ret).getType();
                normalRet = ((OTA2IndexBean) ret).getStatus();
            }

            L.d(TAG2, "type  " + type + "  normalRet " + normalRet);
            switch (type) {
                case 0: {
                    //获取设备信息的回复
                    L.d(TAG2, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                    // A type 0 value from any other bean class is ignored. Only BLEDevInfoBean
                    // carries the device random and auth key that later key derivation reads.
                    if (ret instanceof BLEDevInfoBean) {
                        BLEDevInfoBean bean = (BLEDevInfoBean) ret;
                        pairInfo.dv = bean.getDeviceVersionString();
                        pairInfo.pv = bean.getProtocalVersionString();
                        pairInfo.srand = bean.getRandom();
                        pairInfo.authKey = bean.getAuthKeyHexString();
                        pairInfo.newAuthKey = true;
                        // Devices not yet configured get message 102 and configured devices get
                        // 117. The flow after each is handled outside this method.
                        if (pairInfo.isNoConfig()) {
                            handler.sendEmptyMessage(102);
                        } else {
                            handler.sendEmptyMessage(117);
                        }
                    }
                    break;
                }
                case 1: {
                    //下发pair的回复
                    L.d(TAG2, "type  PAIR_RESP " + type + "  normalRet " + normalRet);
                    if (normalRet == 0) {
                        pairInfo.isPaired = true;
                        // The data channel is bound here, so data characteristic frames that
                        // arrive before a successful pair have no device set.
                        dataChannel.setDevice(pairInfo.address, pairInfo.devId);
                        handler.sendEmptyMessage(108);
                        logConnect("[SUCCESS] pair success ");
                    } else {
                        handler.sendEmptyMessage(107);
                        logConnect("[ERROR] pair error, ret = " + normalRet);
                    }
                    break;
                }
                case 2: {
                    if (normalRet == 0) {
                        L.d(TAG2, "cmd send success ");
                    }
                    break;
                }
                case 5:
                    //密码设置的回复
                    L.d(TAG2, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                    // A successful password set is followed straight away by a fresh login, which
                    // uses the password that has just been set.
                    if (normalRet == 0) {
                        //密码设置成功
                        sendLoginRequest();
                    } else {
                        handler.sendEmptyMessage(115);
                        logConnect("[ERROR] login key set error, ret = " + normalRet);
                    }
                    break;
                case 3:
                    if (ret instanceof BLEDpResponseBean) {
                        // Type 3 stores any carried data points under timestamp 0 and then always
                        // sends the report response. Type 4 only stores them.
                        mCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                    }
                    sendDpReportResponse();
                    break;
                case 4:
                    if (ret instanceof BLEDpResponseBean) {
                        mCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                    }
                    break;
                case 6:
                    handler.sendEmptyMessage(112);
                    break;
                // This is the reply to the code 12 request from startOtaSession. On result 0,
                // otaHelper reads the file, which must already exist from startUpgrade.
                case 12: {
                    //OTA 1.0
                    if (normalRet == 0) {
                        logOta("[start][WARNING] upgrade start OTA 1.0 function");
                        otaHelper.readFile(1);
                    } else {
                        logOta("[start][ERROR] upgrade reject. ret = " + String.valueOf(normalRet));
                        handler.sendEmptyMessage(304);
                    }
                    break;
                }
                case 10: {
                    // Subtypes 0x81 and 0x82 make this controller fetch server time and send it
                    // back as a timestamp or as calendar fields. 0x84 detaches the data channel
                    // listener. 0x85 carries a timed data point report.
                    if (normalRet == 0x81) {
                        sendTimePackage(32785);
                    } else if (normalRet == 0x82) {
                        sendTimePackage(32786);
                    } else if (normalRet == 0x84) {
                        dataChannel.setListener(null);
                    } else if (normalRet == 0x85) {
                        if (ret instanceof TimeDpResponseBean) {
                            TimeDpResponseBean timeBean = (TimeDpResponseBean) ret;
                            // The report is stored under the device's own dpTime and acknowledged
                            // with 0x00. A report with no data point payload is acknowledged with
                            // 0x01. If the bean is not a TimeDpResponseBean, no acknowledgement is
                            // sent.
                            int timestamp = timeBean.dpTime;
                            BLEDpResponseBean dpd = timeBean.dpResponseBean;
                            if (dpd != null) {
                                mCache.updateDpStatus(timestamp, dpd);
                                sendBooleanFlag(true);
                            } else {
                                sendBooleanFlag(false);
                            }
                        }
                    } else {
                        L.e(TAG2, "onNotificationReceived: unhandled subtype  = " + normalRet);
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            dataChannel.onNotificationReceived(data);
        }
    }

    @Override
    int getUpgradePercent() {
        // Progress comes straight from otaHelper, so this needs startUpgrade to have run at least
        // once.
        return otaHelper.getProgress();
    }

    @Override
    void startOtaSession() {
        logOta("request OTA");
        // Asks the device to start OTA with an empty code 12 frame. Its reply arrives in
        // handleFrame as type 12.
        XRequest request = new BleX1Request.Builder()
                .setCode(12)
                .setInput(new byte[0])
                .setLength(0)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                })
                .build();
        // The BLOCK level is set here. The other commands in this class use the one-argument
        // sendRequest, which does not set a level here.
        sendRequest(request, true);
    }

    @Override
    public void stopDataChannel() {
        dataChannel.stop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG2, "handleMessage: msg " + msg.what);
        // Message 302 with arg1 equal to 1 sends the next OTA package. Any other arg1 falls
        // through to 303, and both post 304. Handled messages return false; every other message
        // goes to the base class.
        switch (msg.what) {
            case 302:
                if (msg.arg1 == 1) {
                    sendNextOtaPackage();
                    break;
                }
                // falls through
            case 303:
                handler.sendEmptyMessage(304);
                break;
            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    /**
     * 获取服务器时间后，32785发送时间戳，32786发送日期时间
     * @param ordinaryType
     */
    private void sendTimePackage(final int ordinaryType) {
        // Server time is requested without blocking. On success the value in seconds is multiplied
        // by 1000 to give milliseconds, so 1700000000 becomes 1700000000000. On failure the error
        // is only logged and the device gets no time reply.
        business.requestServerTime(new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Object o, String s) {
                handleTimeFailure(businessResponse, (Long) o, s);
            }

            private void handleTimeFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG2, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logConnect("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg() );
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Object o, String s) {
                handleTimeSuccess(businessResponse, (Long) o, s);
            }

            private void handleTimeSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                logConnect("update Time = " + aLong);
                L.i(TAG2, "update Time = " + aLong);
                // Any ordinaryType other than 32785 or 32786 fetches the time but sends nothing.
                if(32785 == ordinaryType){
                    sendTimestamp(aLong * 1000);
                } else if(32786 == ordinaryType){
                    sendDateTime(aLong * 1000);
                }
            }
        });
    }
    /**
     * 获取log秘钥，用以登录
     */
    private byte[] getServerAuthKeyBytes() {
        // Decodes the server auth key from hex. A null or empty key gives an empty array, which
        // also happens after a failed auth key fetch.
        L.d(TAG2, "getSecretKey1() called");
        logConnect("[secretKey]getSecretKey1");
        if (!TextUtils.isEmpty(pairInfo.serverAuthKey)) {
            return ByteUtils.hexToBytes(pairInfo.serverAuthKey);
        }
        return new byte[0];
    }
    private byte[] getEmptySecretKey() {
        logConnect("[secretKey]getSecretKey3");
        return new byte[0];
    }


    private byte[] buildDeviceAuthKey() {
        L.d(TAG2, "getSecretKey2() called");
        logConnect("[secretKey]getSecretKey2");
        // Returns an empty key unless the device info reply has stored both srand and authKey. The
        // digest input is the server auth key bytes followed by srand, so with no server key it is
        // srand alone.
        if (pairInfo.srand == null || pairInfo.authKey == null) {
            return new byte[0];
        }
        final byte[] sandSecretKey2 = ByteUtils.concat(getServerAuthKeyBytes(), pairInfo.srand);
        return PacketCodec.digestOrRandom(sandSecretKey2);
    }

    private byte[] getLoginKeySecretKey() {
        L.d(TAG2, "getSecretKey4() called");
        logConnect("[secretKey]getSecretKey4");
        if (TextUtils.isEmpty(pairInfo.loginKey)) {
            return new byte[0];
        }
        // Hashes the login key on its own. Unlike getSrandSecretKey, it does not mix in the device
        // random.
        return PacketCodec.digestOrRandom(StringUtils.getBytes(pairInfo.loginKey));
    }

    private byte[] getSrandSecretKey() {
        L.d(TAG2, "getSecretKey5() called");
        logConnect("[secretKey]getSecretKey5");
        // Both the login key and the device random are needed. Before the device info reply sets
        // srand, every command keyed with this gets an empty key.
        if (TextUtils.isEmpty(pairInfo.loginKey) || pairInfo.srand == null) {
            return new byte[0];
        }
        return PacketCodec.digestOrRandom(ByteUtils.concat(StringUtils.getBytes(pairInfo.loginKey), pairInfo.srand));
    }

    @Override
    public byte[] getSecretKey(int i) {
        // Indexes 1 to 5 pick a key variant. Any other index gives an empty array.
        // sendLoginRequest uses 2 for unconfigured devices and 5 for configured ones.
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
        }
        return new byte[0];
    }

    @Override
    public void reset(final IResultCallback callback) {
        // Sends an empty code 6 frame. On success the caller is told first, the result is
        // recorded, and the connection is released 1000 ms later on the handler. On error the
        // caller gets an error, the result is recorded as possibly successful, and the connection
        // is released at once.
        XRequest request = new BleX1Request.Builder()
                .setCode(6)
                .setInput(new byte[0])
                .setLength(0)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess: ");
                        callback.onSuccess();
                        recordDeleteResult(true, "");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                        callback.onError("error", "cmd send error");
                        recordDeleteResult(false, "cmd send error ,maybe success");
                        release();
                    }
                }).build();
        sendRequest(request);
    }


    //下发指令逻辑，重点
    @Override
    public void publishDps(String deviceId, String dps, IResultCallback iControlCallback) {
        L.d(TAG2, "sendDps() called with: devId = [" + deviceId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logConnect("[1.0publish] dps = " + dps);
        // 判断是否开启OTA状态
        if (isInOta()) { //如果是OTA状态，则无法发送dp，并报错；
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG2, "now is upgrade ota");
            logConnect("[send][error]now is upgrade ota");
            return;
        }
        // Builds the data point packages from the dps text. A null id, type or package list, or an
        // empty id list, is reported to the caller as invalid and nothing is sent.
        DpRequestBuilder.DpRequestResult requestResult = DpRequestBuilder.buildRequests(0, deviceId, dps);
        final List<Integer> dpIdList;
        dpIdList = requestResult.dpIds;
        if (dpIdList == null || requestResult.dpTypes == null
                || requestResult.packages == null || dpIdList.size() == 0) {
            L.e(TAG2, "sendDps dpIdList is empty");
            logConnect("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // Each index i of datas and lens matches package i and the i-th id and type, so the JNI
        // builder gets four arrays of the same order.
        byte[][] datas = new byte[requestResult.packages.size()][];
        int[] lens = new int[requestResult.packages.size()];
        for (int i = 0; i < requestResult.packages.size(); i++) {
            datas[i] = requestResult.packages.get(i).getData();
            lens[i] = requestResult.packages.get(i).getLen();
        }
        byte[] req = BLEJniLib.getInstance().buildDpPackage(BleRequestUtils.toIntArray(requestResult.dpIds),
                BleRequestUtils.toIntArray(requestResult.dpTypes), lens, datas);
        XRequest request = new BleX1Request.Builder()
                .setCode(2)
                .setInput(req)
                .setLength(req.length)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess: ");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                }).build();
        // The command result is only logged; the caller's callback is not called on this path.
        // lastConnectTime is updated after the request is queued.
        sendRequest(request);
        lastConnectTime = System.currentTimeMillis();
    }

    private void sendLoginRequest() {
        // The login payload is the uuid bytes followed by the login key bytes. Its length is also
        // passed as the length.
        byte[] uuidByte = StringUtils.getBytes(pairInfo.uuid);
        byte[] logKeyByte = StringUtils.getBytes(pairInfo.loginKey);
        List<byte[]> list = new ArrayList<>();
        list.add(uuidByte);
        list.add(logKeyByte);
        byte[] logData = ByteUtils.concat(list);
        BleX1Request.Builder builder;
        // Unconfigured devices log in with key 2, the server auth key plus device random digest,
        // under security flag 2. Configured devices use key 5, the login key plus device random
        // digest, under flag 5.
        if (pairInfo.isNoConfig()) {
            builder = new BleX1Request.Builder()
                    .setCode(1)
                    .setInput(logData).setLength(logData.length)
                    .setKey(getSecretKey(2))
                    .setExtra(null)
                    .setSecurityFlag(2);
            builder.setCallback(new CommandCallback() {
                @Override
                public void onSuccess() {
                    L.d(TAG2, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(TAG2, "onError: " + e.getMessage());
                }
            });
        } else {
            builder = new BleX1Request.Builder()
                    .setCode(1)
                    .setInput(logData).setLength(logData.length)
                    .setKey(getSecretKey(5))
                    .setExtra(null)
                    .setSecurityFlag(5);
            builder.setCallback(new CommandCallback() {
                @Override
                public void onSuccess() {
                    L.d(TAG2, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(TAG2, "onError: " + e.getMessage());
                }
            });
        }
        XRequest mRequest = builder.build();
        sendRequest(mRequest);
    }

    /**
     * Sends an empty code 0 frame whose key, extra bytes and security mode are chosen by the
     * caller. fetchAuthKey uses it with the server key, the server random and mode 1, or with the
     * login key digest, no extra bytes and mode 4.
     */
    private void sendCommand(byte[] keySend, byte[] extSend, int encryptMode) {
        XRequest request = new BleX1Request.Builder()
                .setCode(0)
                .setInput(new byte[0])
                .setLength(0)
                .setKey(keySend)
                .setExtra(extSend)
                .setSecurityFlag(encryptMode)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                }).build();
        sendRequest(request);
    }

    private void fetchAuthKey() {
        //只有配置的时候才获取authKey
        if (pairInfo.isNoConfig()) {
            business.requestAuthKey(pairInfo.uuid, new Business.ResultListener() {
                @Override
                public void onFailure(BusinessResponse businessResponse, Object o, String s) {
                    L.d(TAG2, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // Clearing the server key makes getServerAuthKeyBytes return an empty key after a
                    // failed fetch.
                    pairInfo.serverAuthKey = "";
                    // Message 110 is posted after the server key has been cleared.
                    handler.sendEmptyMessage(110);
                    logConnect("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, Object o, String s) {
                    L.d(TAG2, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + o + "], s2 = [" + s + "]");
                    AuthKeyBean authKeyBean = (AuthKeyBean) o;
                    logConnect("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    // A reply that arrives after configuring has ended is dropped without touching
                    // pairInfo.
                    if (!isConfiguring()) {
                        return;
                    }
                    // A device already bound elsewhere is recorded in configError and message 114
                    // is posted. No command is sent to the device in that case.
                    if (TextUtils.equals(authKeyBean.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                        //该设备已经被人绑定
                        configError = new ConfigErrorBean();
                        configError.devId = authKeyBean.getDevId();
                        configError.errorCode = authKeyBean.getErrorCode();
                        configError.errorMsg = authKeyBean.getErrorMsg();
                        configError.iconUrl = authKeyBean.getIconUrl();
                        configError.name = authKeyBean.getName();
                        handler.sendEmptyMessage(114);
                    } else {
                        // The key must be stored first, because getServerAuthKeyBytes on the next
                        // line reads it back from pairInfo.
                        pairInfo.serverAuthKey = authKeyBean.encryptedAuthKey;
                        //	发送authKey start
                        byte[] authKeyParam1 = getServerAuthKeyBytes();
                        String authKeyParam2 = authKeyBean.random;
                        // The server's random is sent as extra bytes decoded from its hex text.
                        byte[] extSend = ByteUtils.hexToBytes(authKeyParam2);
                        sendCommand(authKeyParam1, extSend, 1);
                        //	发送authKey over
                    }
                }
            });
        } else {
            //如果配过网，直接发一次命令
            byte[] keySend = getLoginKeySecretKey();
            byte[] extSend = null;
            sendCommand(keySend, extSend, 4);
        }
    }

    private void sendTimestamp(final long timestamp) {

        // The millisecond timestamp is sent as decimal text padded with leading zeros to 13
        // digits. For example, 999000 becomes 0000000999000. The payload is subtype 0x81, those
        // digit bytes, then the time zone offset in little-endian order.
        String timestampText = String.valueOf(timestamp);
        StringBuilder paddedTimestamp = new StringBuilder(timestampText);
        // 补齐13位
        int len = timestampText.length();
        // A timestamp that already has 13 or more digits is left as it is.
        for (; len < 13; len++) {
            paddedTimestamp.insert(0, "0");
        }
        byte[] timestampBytes = StringUtils.getBytes(paddedTimestamp.toString());


        byte[] timezone = ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset());
        int funCode2 = 0x81;
        byte[] timePayload2 = ByteUtils.concat(new byte[]{(byte) funCode2},
                ByteUtils.concat(timestampBytes, timezone));
        XRequest request2 = new BleX1Request.Builder()
                .setCode(10)
                .setInput(timePayload2)
                .setLength(timePayload2.length)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                })
                .build();
        sendRequest(request2);
    }

    private void sendDateTime(long timestamp) {
        // Fields come from the default time zone of Calendar. The year is stored minus 2000 and
        // the month is shifted to start at 1. Day of week is shifted so that Calendar.SUNDAY (1)
        // becomes 0 and SATURDAY (7) becomes 6. Each field is cut to one byte.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        byte[] dateTimeBytes = new byte[]{(byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) (calendar.get(Calendar.DAY_OF_MONTH)),
                (byte) (calendar.get(Calendar.HOUR_OF_DAY)),
                (byte) (calendar.get(Calendar.MINUTE)),
                (byte) (calendar.get(Calendar.SECOND)),
                (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1)};

        byte[] timezone = ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset());
        // Payload order: subtype 0x82, the seven calendar bytes, then the little-endian time zone
        // offset.
        byte[] timePayload2 = ByteUtils.concat(new byte[]{(byte) 0x82},
                ByteUtils.concat(dateTimeBytes, timezone));
        XRequest request2 = new BleX1Request.Builder()
                .setCode(10)
                .setInput(timePayload2)
                .setLength(timePayload2.length)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                })
                .build();
        sendRequest(request2);
    }

    /**
     * Sets the queue level and then hands the request to the base class sendRequest.
     */
    private void sendRequest(final XRequest request, boolean needBlock) {
        if (needBlock) {
            request.setLevel(XRequest.Level.BLOCK);
        } else {
            request.setLevel(XRequest.Level.NORMAL);
        }
        sendRequest(request);
    }

    private void sendBooleanFlag(boolean setFlag) {
        // The acknowledgement byte is 0x00 when the timed report was stored and 0x01 when it had
        // no data point payload. It follows subtype 0x85.
        byte[] ackByte = new byte[]{0x00};
        if (!setFlag) {
            ackByte = new byte[]{0x01};
        }
        int funCode2 = 0x85;
        byte[] timePayload2 = ByteUtils.concat(new byte[]{(byte) funCode2},
                ackByte);
        XRequest request2 = new BleX1Request.Builder()
                .setCode(10)
                .setInput(timePayload2)
                .setLength(timePayload2.length)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                })
                .build();
        sendRequest(request2);
    }

    private void sendDpReportResponse() {
        // An empty code 3 frame acknowledges a type 3 data point report. Type 4 reports get no
        // acknowledgement.
        XRequest request = new BleX1Request.Builder()
                .setCode(3)
                .setInput(new byte[0])
                .setLength(0)
                .setExtra(null)
                .setKey(getSrandSecretKey())
                .setSecurityFlag(5)
                .setCallback(new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG2, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG2, "onError: " + e.getMessage());
                    }
                })
                .build();
        sendRequest(request);
    }

    // 发送下一包OTA数据，发完后发送结束包
    private void sendNextOtaPackage() {
        XRequest xRequest = null;
        // Stops the package loop as soon as OTA is no longer active. This also ends any chain of
        // delayed calls still pending.
        if (!isInOta()) {
            logOta("[ota error] isOta Status = false");
            return;
        }
        byte[] otaData = otaHelper.getRequestPackage();
        // Message 306 is posted on every call, both for each data package and for the final over
        // package.
        handler.sendEmptyMessage(306);
        // A null package means the whole file has been sent. The over package then carries the
        // last index, the total length and the file CRC, and the device's result arrives later as
        // a BLEOtaBean.
        if (otaData == null) {
            logOta("[send][OVER] sendOtaData over  waiting ota return ");
            byte[] over = BLEJniLib.getInstance().buildOtaOverPackage(otaHelper.getIndex(), otaHelper.getLength(), otaHelper.getFileCrc());
            xRequest = new XRequest(over, new CommandCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(304);
                }
            });
        } else {
            logOta("[send] sendOtaData percent = " + otaHelper.getProgress() + "%, index = " + otaHelper.getIndex());
            xRequest = new XRequest(otaData, new CommandCallback() {
                @Override
                public void onSuccess() {
                    // Each later package is sent 30 ms after the previous send succeeds. Any send
                    // error posts 304 and stops the chain.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendNextOtaPackage();
                        }
                    }, 30);
                }

                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(304);
                }
            });

        }
        // OTA packages are raw XRequests with no key or security flag. They go with BLOCK level to
        // the OTA service and characteristic rather than the one used for BleX1Request commands.
        xRequest.setLevel(XRequest.Level.BLOCK);
        xRequest.setServiceUuid(BleGattUuids.SERVICE_UUID);
        xRequest.setCharacteristicUuid(BleGattUuids.CHAR_UUID);
        sendRequest(xRequest);
        lastConnectTime = System.currentTimeMillis();
    }
}
