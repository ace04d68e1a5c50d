/*
 * Drives a paired BLE device over a JNI packet library: it builds outgoing packets (pairing, DP
 * publishes, time sync, reset and both OTA flavours) and decodes incoming frames in handleFrame.
 * handleFrame is the hub: each decoded response type either triggers the next outgoing step or
 * posts a numeric message to the shared handler, and handleMessage routes message 302 back into
 * the OTA senders. pairInfo holds the device random, login key and versions, so every packet that
 * needs a session key depends on the device-info response having been handled first. OTA runs as a
 * strict request/response chain; each step waits for the device's reply before the next packet is
 * sent.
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
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Adds the protocol-specific packet building and response parsing to BleAbstractController; the
 * handler, pairInfo, mCache, business and lastConnectTime it uses come from that base class.
 */
public class BleDeviceController extends BleAbstractController implements BleControllerApi {


    private static final String LOG_TAG = "tyble_ControllerV1";
    private BleUpgradeDataModel otaV1Sender;
    /**
     * Passed to the JNI parser on every frame so the native side can call back into this
     * controller while decoding.
     */
    private ResponseParser responseParser = new ResponseParser(this);
    /**
     * Frames on the data-channel characteristic go here and never reach the JNI parser; it is
     * bound to the device only after a successful pair response.
     */
    private DataChannelController dataChannel = new DataChannelController();
    private BleUpgradeV2DataModel otaV2Sender;
    /**
     * Chooses which sender getUpgradePercent reads; it becomes 3 only when the device's OTA start
     * reply reports version 3, and reverts to 1 for any other version.
     */
    private int otaVersion = 1;


    @Override
    public void startDataChannel(DataChannelListener listener) {
        // The caller's listener is used here, while an unsolicited 0x84 notification in
        // handleFrame opens the same channel with a null listener.
        dataChannel.open(listener);
    }

    @Override
    public void unbind(final IResultCallback callback){
        // Unbinding is the same operation as reset, so the device gets the reset command and the
        // controller is released afterwards.
        reset(callback);
    }

    @Override
    public void startUpgrade(String deviceId, int readyTime, String fileUrl, OnBleUpgradeListener listener) {
        // Senders are rebuilt only outside an upgrade, so a repeated call during OTA keeps the
        // current file offset and progress. Both are created because the protocol version is known
        // only after the device replies to the OTA request.
        if (!isInOta()) {
            otaV1Sender = new BleUpgradeDataModel(handler, deviceId);
            otaV2Sender = new BleUpgradeV2DataModel(handler, deviceId);
        }
        super.startUpgrade(readyTime, listener);
    }

    @Override
    public void publishDps(String devId, String dpsJson, final IResultCallback iControlCallback) {
        L.d(LOG_TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dpsJson + "], iControlCallback = [" + iControlCallback + "]");
        logConnect("[1.0publish] dps = " + dpsJson);
        // DP writes are refused while an upgrade is running so they cannot interleave with the
        // blocked OTA packet stream.
        if (isInOta()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(LOG_TAG, "now is upgrade ota");
            logConnect("[send][error]now is upgrade ota");
            return;
        }

        // 构建请求package
        DpRequestBuilder.DpRequestResult requestResult = DpRequestBuilder.buildRequests(0, devId, dpsJson);
        List<Integer> dpIdList = requestResult.dpIds;
        List<Integer> typeList = requestResult.dpTypes;
        byte[][] dpValueList = null;
        int[] requestValueLen = null;
        List<RequestPackage> packages = requestResult.packages;
        // Rejects input that produced no DP ids; the caller gets an error instead of an empty
        // write.
        if (dpIdList == null || typeList == null || packages == null || dpIdList.size() == 0) {
            L.e(LOG_TAG, "sendDps dpIdList is empty");
            logConnect("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // 转换为Jni参数格式
        dpValueList = new byte[requestResult.packages.size()][];
        requestValueLen = new int[requestResult.packages.size()];
        // The JNI builder takes parallel arrays, so entry i of dpValueList and requestValueLen
        // must describe the same package as entry i of the id and type lists.
        for (int i = 0; i < packages.size(); i++) {
            dpValueList[i] = packages.get(i).getData();
            requestValueLen[i] = packages.get(i).getLen();
        }
        // 打包请求
        List<RequestPackage> request = BLEJniLib.getInstance().buildDpPackages(BleRequestUtils.toIntArray(dpIdList), BleRequestUtils.toIntArray(typeList), requestValueLen, dpValueList, getSessionKey());

        // Maps the transport outcome onto the caller's callback; success only means the write
        // completed, not that the device applied the DPs.
        XRequest xRequest = new XRequest(BleRequestUtils.extractDataArrays(request), new CommandCallback() {
            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
                iControlCallback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
                iControlCallback.onError("error", e.getMessage());
            }

        });

        sendRequest(xRequest);
        // Marks activity so the base class sees the link as recently used.
        lastConnectTime = System.currentTimeMillis();
    }


    private void sendPairPackages() {
        // Pair packages carry the uuid and login key encrypted with the session key, so
        // pairInfo.srand must already be set by the device-info response.
        sendData(BLEJniLib.getInstance().buildPairPackages(pairInfo.uuid, pairInfo.loginKey, getSessionKey()));
    }


    /**
     * First step of OTA 2.0 after the file is read: sends the file description for the product,
     * and the device answers with type 13 in handleFrame.
     */
    private void sendOta2FileInfo() {
        logOta("[start] ota 2.0 start  send file info");
        byte[] sendBytes = otaV2Sender.packageFileInfo(pairInfo.productId);
        List<RequestPackage> packages = BLEJniLib.getInstance().buildOta2FileInfoPackages(sendBytes, sendBytes.length);
        // Sent blocked so later packets wait until this one is written.
        sendPackagesWithLevel(packages, true);
    }


    /**
     * Acknowledges a type 3 DP report; handleFrame sends it even when the response is not a
     * BLEDpResponseBean.
     */
    private void sendDpReportResponse() {
        sendData(BLEJniLib.getInstance().buildDpReportResponse());
    }


    private void sendData(List<RequestPackage> packages) {
        sendPackagesWithLevel(packages, false);
    }


    /**
     * Blocked requests use XRequest.Level.BLOCK and refresh lastConnectTime; normal requests only
     * log their outcome, so callers of sendData never learn about failures.
     */
    private void sendPackagesWithLevel(List<RequestPackage> packages, boolean blocked) {
        XRequest request = new XRequest(BleRequestUtils.extractDataArrays(packages), new CommandCallback() {
            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
            }

            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
            }
        });
        request.setLevel(blocked ? XRequest.Level.BLOCK : XRequest.Level.NORMAL);
        sendRequest(request);
        if (blocked) {
            lastConnectTime = System.currentTimeMillis();
        }
    }


    /**
     * Sends the time as a 13-digit decimal string followed by the little-endian time-zone offset,
     * using expand type 129, which equals the 0x81 subtype that requested it.
     */
    private void sendTimestamp(long timestamp) {
        String tsString = String.valueOf(timestamp);
        StringBuilder stringBuilder = new StringBuilder(tsString);
        // Left-pads with zeros to 13 characters; for example 123456789 becomes 0000123456789,
        // while a current millisecond timestamp already has 13 digits and is unchanged.
        for (int i = tsString.length(); i < 13; i++) {
            stringBuilder.insert(0, "0");
        }
        byte[] timestampBytes = StringUtils.getBytes(stringBuilder.toString());
        byte[] timezone = ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset());
        byte[] bytes = ByteUtils.concat(timestampBytes, timezone);
        sendData(BLEJniLib.getInstance().buildExpandPackages(129, bytes));
    }


    /**
     * Sends the time as seven single bytes plus the time-zone offset under expand type 130, which
     * equals the 0x82 subtype that requested it.
     */
    private void sendDateTime(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        // The year is sent as an offset from 2000, so it fits in one byte only while that offset
        // stays below 256.
        int year = c.get(Calendar.YEAR) - 2000;
        // Calendar months are zero-based, so adding one gives 1 to 12.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this yields 0 for
        // Sunday through 6 for Saturday.
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
        byte[] timeBytes = {(byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte)
                second, (byte) dayOfWeek};
        byte[] timezone = ByteUtils.intToBytesLE(TimeZoneUtils.getTimeZoneOffset());
        byte[] bytes = ByteUtils.concat(timeBytes, timezone);
        sendData(BLEJniLib.getInstance().buildExpandPackages(130, bytes));
    }


    /**
     * Uses server time rather than the phone clock; on failure nothing is sent to the device and
     * the failure is only logged.
     */
    private void syncTime(final int subType) {
        business.requestServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(LOG_TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logConnect("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                logConnect("update Time = " + aLong);
                // The server returns seconds, so both branches multiply by 1000 before building
                // milliseconds; any other subtype is ignored.
                if (subType == 0x8011) {
                    sendTimestamp(aLong * 1000);
                } else if (subType == 0x8012) {
                    sendDateTime(aLong * 1000);
                }
            }
        });
    }

    @Override
    public void reset(final IResultCallback iControlCallback) {
        // The reset command needs no session key or arguments.
        List<RequestPackage> packages = BLEJniLib.getInstance().buildCommandPackages();
        XRequest xRequest = new XRequest(BleRequestUtils.extractDataArrays(packages), new CommandCallback() {
            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
                iControlCallback.onSuccess();
                recordDeleteResult(true,"");
                // On success the controller is released after a 1000 ms delay, after the callback
                // and the delete record have been handled; on error it is released at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleDeviceController.this.release();
                    }
                },1000);
            }

            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
                iControlCallback.onError("error", "cmd send error");
                // A send error is recorded as a failure whose message notes the device may still
                // have reset.
                recordDeleteResult(false,"cmd send error ,maybe success");
                BleDeviceController.this.release();
            }
        });
        sendRequest(xRequest);
    }

    @Override
    public byte[] getSecretKey(int requestCode) {
        // Returns an empty array instead of null while no session key can be derived yet.
        byte[] sendBytes = getSessionKey();
        if (sendBytes == null) {
            sendBytes = new byte[0];
        }
        return sendBytes;
    }

    @Override
    void handleFrame(UUID service, UUID characteristic, byte[] dataFrame) {
        // Data-channel notifications bypass the protocol parser entirely.
        if (BleGattUuids.DATA_CHANNEL_UUID.equals(characteristic)) {
            dataChannel.onNotificationReceived(dataFrame);
            return;
        }
        L.d(LOG_TAG, "onCharacteristicChanged.... bytes " + ByteUtils.toHexString(dataFrame));
        logConnect("receive:[" + ByteUtils.toHexString(dataFrame) + "]");
        // The parser returns null while a multi-frame response is still incomplete, so each
        // fragment returns early until the last one arrives.
        Object ret = BLEJniLib.getInstance().parseResponse(dataFrame, responseParser);
        if (ret == null) {
            L.i(LOG_TAG, "onNotificationReceived: wait for next package");
            return;
        }
        L.i(LOG_TAG, "onCharacteristicChanged  .... ret " + ret.toString());
        logConnect("Parse:[" + ret.toString() + "]");
        // Every bean type is reduced to a response type and a result code; -1 is left for fields a
        // bean does not provide, and no switch case matches a type of -1.
        int type = -1;
        int normalRet = -1;
        Message msg = null;

        // Device info has no type field of its own, so it is mapped to type 0.
        boolean isDeviceVersion = ret instanceof BLEDevInfoBean;
        if (isDeviceVersion) {
            type = 0;
        } else if (ret instanceof NormalResponseBean) {
            NormalResponseBean normalRsp = (NormalResponseBean) ret;
            type = normalRsp.getType();
            normalRet = normalRsp.getData();
        } else if (ret instanceof ExtTypeResponseBean) {
            ExtTypeResponseBean expandRsp = (ExtTypeResponseBean) ret;
            type = expandRsp.type;
            normalRet = expandRsp.subType;
        } else if (ret instanceof TimeDpResponseBean) {
            TimeDpResponseBean subDp = (TimeDpResponseBean) ret;
            type = subDp.type;
            normalRet = subDp.subType;
        } else if (ret instanceof BLEDpResponseBean) {
            BLEDpResponseBean dp = (BLEDpResponseBean) ret;
            type = dp.getType();
        } else if (ret instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean response = (NormalResponseSecretBean) ret;
            type = response.getType();
            // The result code of this response is encrypted with the session key; if decryption
            // gives an empty string, normalRet stays -1 and counts as a failure in every case that
            // checks it.
            String normal = StringUtils.toStringOrNull(SecretDecryptor.decrypt(response.getData(), getSessionKey()));
            if (!TextUtils.isEmpty(normal)) {
                normalRet = Integer.parseInt(normal);
            }
        } else if (ret instanceof BLEOtaBean) {
            BLEOtaBean ota = (BLEOtaBean) ret;
            L.d(LOG_TAG, "notify BLEOtaBean   .... status " + ota.getStatus());
            logOta("notify BLEOtaBean   .... status " + ota.getStatus());
            int status = ota.getStatus();
            String log = "[upload][SUCCESS] upgrade success!";
            int what = 305;
            if (status == 1) {
                log = "[upload][ERROR] upgrade fail";
                what = 304;
            } else if (status != 0) {
                what = 304;
                log = "[upload][ERROR] upgrade fail unknown";
            }
            logOta(log);
            handler.sendEmptyMessage(what);
            return;
        } else if (ret instanceof OTA2AccessBean) {
            OTA2AccessBean ota2Access = (OTA2AccessBean) ret;
            type = ota2Access.getType();
            normalRet = ota2Access.getStatus();
        } else if (ret instanceof OTA2IndexBean) {
            OTA2IndexBean ota2Index = (OTA2IndexBean) ret;
            type = ota2Index.getType();
            normalRet = ota2Index.getStatus();
        }
        L.d(LOG_TAG, "type  " + type + "  normalRet " + normalRet);
        switch (type) {
            case 0:
                L.d(LOG_TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                // Type 0 only acts when the bean really is device info; the stored random and
                // login key feed getSessionKey, so all encrypted packets depend on this step.
                if (isDeviceVersion) {
                    BLEDevInfoBean deviceVersion = (BLEDevInfoBean) ret;
                    pairInfo.dv = deviceVersion.getDeviceVersionString();
                    pairInfo.pv = deviceVersion.getProtocalVersionString();
                    pairInfo.srand = deviceVersion.getRandom();
                    pairInfo.authKey = deviceVersion.getAuthKeyString();
                    // Devices without configuration get message 102, the others 117; startPairing
                    // uses the same isNoConfig test to choose between setting a login key and
                    // pairing directly.
                    if (pairInfo.isNoConfig()) {
                        msg = handler.obtainMessage(102);
                    } else {
                        msg = handler.obtainMessage(117);
                    }
                }
                break;
            case 5:
                L.d(LOG_TAG, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                // A zero result means the login key was accepted, so pairing continues straight
                // away with packets encrypted by the key just set.
                if (normalRet == 0) {
                    sendPairPackages();
                } else {
                    msg = handler.obtainMessage(115);
                    logConnect("[ERROR] login key set error, ret = " + normalRet);
                }
                break;
            case 1:
                L.d(LOG_TAG, "type  PAIR_RESP " + type + "  normalRet " + normalRet);
                // On success the data channel is bound to this device's address and id before the
                // pair-success message is posted.
                if (normalRet == 0) {
                    pairInfo.isPaired = true;
                    dataChannel.setDevice(pairInfo.address, pairInfo.devId);
                    msg = handler.obtainMessage(108);
                    logConnect("[SUCCESS] pair success ");
                } else {
                    msg = handler.obtainMessage(107);
                    logConnect("[ERROR] pair error, ret = " + normalRet);
                }
                break;
            case 3:
                if (ret instanceof BLEDpResponseBean) {
                    // DP reports without a device timestamp are stored with time 0, and the report
                    // is acknowledged unconditionally.
                    mCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                }
                sendDpReportResponse();
                break;
            case 2:
                if (normalRet == 0) {
                    L.d(LOG_TAG, "cmd send success ");
                }
                break;
            // Type 4 updates the cache like type 3 but sends no acknowledgement.
            case 4:
                if (ret instanceof BLEDpResponseBean) {
                    mCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                }
                break;
            case 6:
                msg = handler.obtainMessage(112);
                break;
            case 10:
                int dpTime = 0;
                // Expand subtypes: 0x81 and 0x82 ask for the time in the two formats, 0x84 opens
                // the data channel, and 0x85 is a timestamped DP report that expects an ack.
                if (normalRet == 0x81) {
                    syncTime(0x8011);
                } else if (normalRet == 0x82) {
                    syncTime(0x8012);
                } else if (normalRet == 0x84) {
                    dataChannel.open(null);
                } else if (normalRet == 0x85) {
                    // The ack is 0 when the DP was stored and 1 when the report carried no DP
                    // bean; nothing is acked if the response is not a TimeDpResponseBean.
                    if (ret instanceof TimeDpResponseBean) {
                        TimeDpResponseBean dp = (TimeDpResponseBean) ret;
                        dpTime = dp.dpTime;
                        BLEDpResponseBean dpBean = dp.dpResponseBean;
                        if (dpBean != null) {
                            mCache.updateDpStatus(dpTime, dpBean);
                            sendAck(true);
                        } else {
                            sendAck(false);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "onNotificationReceived: unhandled subtype  = " + normalRet);
                }
                break;
            case 12:
                // Type 12 answers the OTA request: version 3 selects OTA 2.0 with the device's
                // maximum package size, any other version falls back to 1.0, and a non-zero result
                // rejects the upgrade.
                if (normalRet == 0) {
                    NormalResponseBean responseBean = (NormalResponseBean) ret;
                    int version = responseBean.getVersion();
                    int maximum = responseBean.getMaximum();
                    logOta("[start][WARNING] upgrade start ,OTA version = " + version);
                    L.d(LOG_TAG, "[start][WARNING] upgrade start ,OTA version = " + version);

                    if (version == 3) {
                        otaVersion = version;
                        otaV2Sender.setPackageSize(maximum);
                        // handleMessage starts the v1 chunk loop for message 302 with arg1 1 and
                        // the v2 file info for arg1 3, the same values passed to readFile here and
                        // below.
                        otaV2Sender.readFile(3);
                        logOta("[start][WARNING] upgrade start OTA 2.0 function, maximun = " + maximum);
                    } else {
                        otaVersion = 1;
                        logOta("[start][WARNING] upgrade start OTA 1.0 function");
                        otaV1Sender.readFile(1);
                    }
                } else {
                    logOta("[start][ERROR] upgrade reject. ret = " + String.valueOf(normalRet));
                    msg = handler.obtainMessage(304);
                }
                break;
            case 13:
                // Type 13 answers the v2 file info; on success the phone sends the file offset it
                // computed from the device's reply.
                if (normalRet == 0) {
                    logOta("[start] ota 2.0 file info check normal");
                    OTA2AccessBean bean = (OTA2AccessBean) ret;
                    sendOta2AccessInfo(bean);
                } else {
                    logOta("[start]【ERROR】 ota 2.0 file info check error ret = " + normalRet);
                    msg = handler.obtainMessage(304);
                }
                break;
            case 11:
                // Type 11 gives the offset the device wants to resume from; the sender is moved
                // there before the first data package is sent.
                if (normalRet == 0) {
                    OTA2IndexBean bean = (OTA2IndexBean) ret;
                    logOta("[start] ota 2.0  offset =  " + bean.getIndex());
                    otaV2Sender.setOffsetIndex(bean.getIndex());
                    sendNextOta2Package();
                } else {
                    logOta("[start][ERROR] ota 2.0 upgrade can't update for index check error ");
                    msg = handler.obtainMessage(304);
                }
                break;
            // Type 15 is the device's final OTA 2.0 verdict, turned into 305 on success or 304 on
            // failure.
            case 15:
                if (normalRet == 0) {
                    logOta("[upload] ota 2.0 mcu result success");
                    msg = handler.obtainMessage(305);
                } else {
                    logOta("[upload][ERROR] ota 2.0 mcu result error ");
                    msg = handler.obtainMessage(304);
                }
                break;
            case 14:
                // Type 14 acknowledges one large package; each success triggers the next, so the
                // upload advances one package per device reply.
                if (normalRet == 0) {
                    L.i(LOG_TAG, "onNotificationReceived: check normal start Next");
                    logOta("[upload] onNotificationReceived: check normal ");
                    sendNextOta2Package();
                } else {
                    logOta("[start][ERROR] send ota check data error! ");
                    msg = handler.obtainMessage(304);
                }
                break;
            default:
                break;
        }
        // Cases that only send packets leave msg null and post nothing.
        if (msg != null) {
            handler.sendMessage(msg);
        }
    }

    private void sendOta2AccessInfo(OTA2AccessBean bean) {
        // The offset from the sender is packed as an int and sent blocked; the device replies with
        // type 11.
        int result = otaV2Sender.getFileAccessIndex(bean);
        byte[] sendBytes = ByteUtils.intToBytes(result);
        List<RequestPackage> accessBuffer = BLEJniLib.getInstance().buildOta2OffsetPackages(sendBytes);
        sendPackagesWithLevel(accessBuffer, true);
    }


    private byte[] getSessionKey() {
        String authKey = null;
        // A key can only be derived after both the login key and the device random are known;
        // before that this returns null and getSecretKey substitutes an empty array.
        if (!TextUtils.isEmpty(pairInfo.loginKey) && pairInfo.srand != null) {
            authKey = pairInfo.loginKey;
            byte[] localKey = authKey.getBytes();
            // The key material is the device random followed by the login-key bytes, and the JNI
            // call fills a 16-byte session key from it.
            byte[] key = new byte[localKey.length + pairInfo.srand.length];
            System.arraycopy(pairInfo.srand, 0, key, 0, pairInfo.srand.length);
            System.arraycopy(localKey, 0, key, pairInfo.srand.length, localKey.length);
            byte[] bytes = new byte[16];
            BLEJniLib.madeSessionKey(key, 12, bytes);
            return bytes;
        }
        return null;
    }

    private void sendAck(boolean success) {
        // Ack byte 0 means stored and 1 means no DP was present, sent under the same 0x85 type the
        // report arrived with.
        byte[] ackData = success ? new byte[]{0} : new byte[]{1};
        sendData(BLEJniLib.getInstance().buildExpandPackages(0x85, ackData));
    }


    /**
     * OTA 1.0 upload loop: each chunk is written to the OTA service characteristic, and its write
     * success schedules the next chunk 20 ms later, so only one chunk is in flight at a time.
     */
    private void sendNextOta1Chunk() {
        // Stops the chain once the upgrade state is cleared, so a pending delayed call after a
        // failure sends nothing.
        if (!isInOta()) {
            logOta("[ota error] isOta Status = false");
            return;
        }
        byte[] sendData = otaV1Sender.getRequestPackage();
        // Message 306 is posted before every chunk and before the final package.
        handler.sendEmptyMessage(306);
        if (sendData != null) {
            logOta("[send] sendOtaData percent = " + otaV1Sender.getProgress() + "%, index = " + otaV1Sender.getIndex());

            XRequest request = new XRequest(sendData, new CommandCallback() {
                @Override
                public void onSuccess() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendNextOta1Chunk();
                        }
                    }, 20);
                }

                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(304);
                }
            });
            request.setLevel(XRequest.Level.BLOCK);
            request.setServiceUuid(BleGattUuids.OTA_SERVICE_UUID);
            request.setCharacteristicUuid(BleGattUuids.OTA_CHARACTERISTIC_UUID);
            sendRequest(request);
        } else {
            logOta("[send][OVER] sendOtaData over  waiting ota return ");
            sendData = BLEJniLib.getInstance().buildOtaOverPackage(otaV1Sender.getIndex(), otaV1Sender.getLength(), otaV1Sender.getFileCrc());

            XRequest request = new XRequest(sendData, new CommandCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(304);
                }
            });
            request.setLevel(XRequest.Level.BLOCK);
            request.setServiceUuid(BleGattUuids.OTA_SERVICE_UUID);
            request.setCharacteristicUuid(BleGattUuids.OTA_CHARACTERISTIC_UUID);
            sendRequest(request);
        }
        // Refreshes the activity time after every chunk so a long upload keeps counting as recent
        // traffic.
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * Each call sends one large v2 package, split into BLE-sized pieces by the JNI builder, and
     * then waits for the type 14 check reply before the next call.
     */
    private void sendNextOta2Package() {
        // 开始上传数据
        if (!isInOta()) {
            logOta("[v2ota error] isOta Status = false");
            return;
        }

        byte[] nextPackage = otaV2Sender.getRequestPackage();
        handler.sendEmptyMessage(306);
        List<RequestPackage> requestPackage = null;
        String log = "[upload] ota 2.0 send last package! wait mcu result";
        if (nextPackage != null) {
            //版本二升级，每个大数据包拆成小数据包发送
            requestPackage = BLEJniLib.getInstance().buildOta2DataPackages(nextPackage);
            L.d(LOG_TAG, "otaV2SendData " + requestPackage.size());
            log = "[upload] ota 2.0 send per big package  percent = " + otaV2Sender.getProgress() + "%";
        } else {
            // A null package means the file is exhausted, so the end packages are sent and the
            // device answers with type 15.
            requestPackage = BLEJniLib.getInstance().buildOta2EndPackages();
        }

        logOta(log);
        sendPackagesWithLevel(requestPackage, true);
    }

    @Override
    void onPaired() {
        sendData(BLEJniLib.getInstance().buildOtaStartPackages());
    }

    @Override
    void onConfigStart() {
        byte[] data = BLEJniLib.getInstance().buildConfigStartData();
        XRequest request = new XRequest(data, new CommandCallback() {
            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
            }

            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
            }
        });
        sendRequest(request);
    }

    @Override
    void startPairing() {
        if (pairInfo.isNoConfig()) {
            sendData(BLEJniLib.getInstance().buildLoginKeyPackages(pairInfo.loginKey));
        } else {
            sendPairPackages();
        }
    }

    @Override
    int getUpgradePercent() {
        // Reports the progress of whichever sender the device's OTA version selected; the v1
        // sender is read for every version other than 3.
        if (otaVersion == 3) {
            return otaV2Sender.getProgress();
        } else {
            return otaV1Sender.getProgress();
        }
    }

    @Override
    void startOtaSession() {
        logOta("request OTA");
        // Sent blocked so no other packet can interleave with the start of OTA; the device's reply
        // is type 12 in handleFrame.
        sendPackagesWithLevel(BLEJniLib.getInstance().buildOtaRequestPackages(), true);
    }

    @Override
    public void stopDataChannel() {
        dataChannel.stop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.i(LOG_TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            // A 303 message is turned into the 304 failure message, so it ends the upgrade the
            // same way as the other OTA errors.
            case 303: {
                handler.sendEmptyMessage(304);
            }
            return false;

            case 302: {
                // arg1 selects the protocol: 1 starts the v1 chunk loop, 3 sends the v2 file info,
                // and any other value falls through to the 304 failure below.
                int otaState = msg.arg1;
                if (otaState == 1) {
                    sendNextOta1Chunk();
                    return false;
                } else if (otaState == 3) {
                    sendOta2FileInfo();
                    return false;
                }
            }
            handler.sendEmptyMessage(304);
            return false;
            default:
                // All other messages, including the 304 and 305 posted above, are left to the base
                // class.
                return super.handleMessage(msg);
        }
    }
}
