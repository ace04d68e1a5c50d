/*
 * Runs one data transfer from a BLE device to the server. open writes a start frame, and the
 * device's notifications, passed to onNotificationReceived, drive the rest by their first byte.
 * Code 1 sets the mode, code 4 frames set a package index or add chunks, code 5 joins the chunks
 * into a package, checks it and answers with an ack, and code 7 checks all packages, answers with
 * a result frame and starts parsing and the batched upload. Timers run on a main-looper Handler,
 * and notifySuccess and notifyFailure cancel them, clear the transforming flag that lets only one
 * transfer run at a time, and report to the listener.
 */
package com.tuya.smart.common;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataChannelController {
    private static final String tag = "tyble_ChannelController";
    /**
     * This is the BLE id used for writes and log entries; setDevice sets it, and open fails while
     * it is empty.
     */
    private String deviceId;
    private DataChannelListener listener;

    /**
     * Every notification restarts the 20 s timeout, which fails with 265. Each code 5 package
     * restarts the 10 s upload delay. So if a package is followed by silence, the upload runs at
     * 10 s, and because uploadParsedData clears all callbacks, the timeout never fires.
     */
    private static final long dataTimeoutMs = 20000;
    private static final long checkDelayMs = 10000;

    /**
     * This holds the index from the latest code 4 index packet; the next code 5 frame must carry
     * the same value.
     */
    private int packageIndex;
    /**
     * pendingChunks holds the chunks of the package now arriving. receivedPackages keeps every
     * stored package in arrival order for the end-frame length and CRC check.
     */
    private List<byte[]> pendingChunks = new ArrayList<>();
    private List<byte[]> receivedPackages = new ArrayList<>();
    private AtomicBoolean transforming = new AtomicBoolean(false);
    /**
     * This comes from the code 1 frame. Mode 1 parses each package as it arrives; any other mode
     * parses everything once after the end frame.
     */
    private int transformMode = 0;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is built from the first mode 1 package and grows as later packages are appended;
     * uploadParsedData reads it.
     */
    private DataParseBean parseBean;
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            notifyFailure(265, "time out");
        }
    };
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            uploadParsedData();
        }
    };

    private BleBusiness business = new BleBusiness();
    private BleChannelCache channelCache = new BleChannelCache();

    /**
     * Java bytes are signed, so without the mask a byte of 0xFF would read as -1; with it the
     * value is 255.
     */
    private int toUnsigned(byte b) {
        return b & 0xff;
    }

    /**
     * Checks a code 5 frame, whose big-endian fields are the index in bytes 1–2, the length in 3–4
     * and the CRC32 in 5–8. For example, bytes 1–2 of 0x01, 0x02 give index 258. It returns 1, 2
     * or 3 for the first check that fails and 0 when all pass. A frame of any length other than 9
     * returns 0 without any check.
     */
    private int checkPackage(byte[] buffer, byte[] lengthFrame) {
        if (lengthFrame.length == 9) {
            int index = (toUnsigned(lengthFrame[1]) << 8) | toUnsigned(lengthFrame[2]);
            int length = (toUnsigned(lengthFrame[3]) << 8) | toUnsigned(lengthFrame[4]);
            if (index != packageIndex) {
                L.e(tag, "parseCode05 checkData: index error");
                return 1;
            }
            if (length != buffer.length) {
                L.e(tag, "parseCode05 checkData: lenght error");
                return 2;
            }

            int value = (toUnsigned(lengthFrame[5]) << 24) | (toUnsigned(lengthFrame[6]) << 16) | (toUnsigned(lengthFrame[7]) << 8) | (toUnsigned(lengthFrame[8]));
            L.i(tag, "parseCode05: crc = " + value + ",  crc32 = " + ChecksumUtil.crc32(buffer) + ",length = " + buffer.length + ", crc32 = " + ByteUtils.toHexString(buffer));
            if (value != ChecksumUtil.crc32(buffer)) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Removes up to the first 100 entries from sourceList, so the caller's list shrinks with each
     * batch. For example, 250 entries give batches of 100, 100 and 50, then an empty list; null or
     * empty input gives an empty list.
     */
    private List<DataParseBean.BatchDps> takeBatch(List<DataParseBean.BatchDps> sourceList) {
        if (sourceList == null || sourceList.size() == 0) {
            return new ArrayList<>();
        }
        int size = sourceList.size() > 100 ? 100 : sourceList.size();
        List<DataParseBean.BatchDps> batchList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            DataParseBean.BatchDps child = sourceList.remove(0);
            batchList.add(child);
        }
        return batchList;
    }

    /**
     * Clearing every callback stops both the timeout and a pending upload task, so neither of them
     * can report again after this failure.
     */
    private void notifyFailure(int code, String message) {
        handler.removeCallbacksAndMessages(null);
        transforming.set(false);
        if (listener != null) {
            listener.onFail(code, message);
        }
    }

    /**
     * Does the same clean-up as notifyFailure; with a null listener, the transfer just ends
     * without a report.
     */
    private void notifySuccess(String message) {
        handler.removeCallbacksAndMessages(null);
        transforming.set(false);
        if (listener != null) {
            listener.onSuccess(message);
        }
    }

    /**
     * Uploads the list in batches of 100. Each success calls this method again with the shorter
     * list, and success is reported once the list is empty. A failed batch is cached together with
     * the items not yet sent, and ends the run with code 263. Batches that were already sent are
     * not rolled back.
     */
    private void uploadToServer(final String devId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(tag, "uploadToServer() called with: deviceId = [" + devId + "], dpsList = [" + dpsList.size() + "]");
        final List<DataParseBean.BatchDps> batch = takeBatch(dpsList);
        if (batch.size() == 0) {
            // 上传完成
            notifySuccess("true");
            logMessage("[upload] data upload over");
            return;
        }
        logMessage("[upload] uploadToServer size = " + batch.size() + ", data = " + JSON.toJSONString(batch));
        business.reportBatchDps(devId, devId, JSON.toJSONString(batch)
                , new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean data, String errorMessage) {
                        // The failed batch goes first and the unsent rest follows it, so the cache
                        // keeps the entries in their original order.
                        batch.addAll(dpsList);
                        channelCache.saveToCache(batch);
                        logMessage("[upload][ERROR] size = " + batch.size() + ",  msg = " + bizResponse.getErrorCode() + "  " + bizResponse.getErrorMsg());
                        notifyFailure(263, "ERROR_DATA_UPLOAD");
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean data, String errorMessage) {
                        L.d(tag, "upload bleDeviceDpReport  onSuccess " + data);
                        // takeBatch already removed this batch from dpsList, so the next call
                        // starts at the following 100 entries.
                        uploadToServer(devId, dpsList);
                        logMessage("[upload][SUCCESS] upload size = " + batch.size() + "： upload result " + data);
                    }
                });
    }

    private void uploadParsedData() {
        // This is reached from the 10 s upload task or from a mode 1 end frame. Removing every
        // callback also cancels the timeout, so from here on the run ends through the server
        // replies or the checks below.
        handler.removeCallbacksAndMessages(null);
        if (parseBean == null || parseBean.batchDps == null || parseBean.batchDps.size() <= 0) {
            // 失败
            notifyFailure(264, "ERROR_DATA_CHECK");
            return;
        }
        // The upload uses the id held by channelCache, which is the bind id from setDevice. It
        // does not use the BLE deviceId.
        String devId = channelCache.getDeviceId();
        if (devId == null) {
            notifyFailure(261, "ERROR_BLE_NO_DEV_ID");
            return;
        }
        uploadToServer(devId, parseBean.batchDps);
    }

    private void logMessage(String log) {
        BleLogRegistry.INSTANCE.appendLog(deviceId, log);
    }

    private void sendData(byte[] data) {
        L.d(tag, "sendData... " + ByteUtils.toHexString(data));
        logMessage("sendData: " + ByteUtils.toHexString(data));
        // Writes go to the shared client with the BLE deviceId. Only a non-zero write code ends
        // the transfer; a successful write reports nothing.
        BleClientManager.getInstance().getClient().write(deviceId
                , BleGattUuids.SERVICE_UUID
                , BleGattUuids.CHAR_UUID
                , data
                , new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code != 0) {
                            notifyFailure(258, "ERROR_BLE_ERROR");
                            logMessage("[ERROR] command send FAIL code =  " + code);
                        }
                    }
                }
        );
    }

    private void handleIndexPacket(byte[] buffer) {
        // A 20-byte frame with four fixed marker bytes after the code byte is an index packet:
        // bytes 5–6 give the big-endian index, and chunks collected so far are dropped. Any other
        // code 4 frame is a data chunk stored without its code byte, so a 20-byte chunk adds 19
        // bytes.
        if (buffer.length == 20 && toUnsigned(buffer[1]) == 85
                && toUnsigned(buffer[2]) == 170
                && toUnsigned(buffer[3]) == 90
                && toUnsigned(buffer[4]) == 165
        ) {
            // Code04 包序号
            packageIndex = (buffer[5] & 0xff) << 8 | (buffer[6] & 0xff);
            L.d(tag, "parseCode04() called package index = [" + packageIndex + "]");
            logMessage("[Code04] called package index = [" + packageIndex + "]");
            // 重置数据包
            pendingChunks.clear();
        } else {
            // 数据分包
            pendingChunks.add(Arrays.copyOfRange(buffer, 1, buffer.length));
            L.d(tag, "parseCode04() index = [" + packageIndex + "],dataList size  = [" + pendingChunks.size() + "]");
        }
    }

    private void handleStartPacket(byte[] buffer) {
        // A start frame that is not exactly 5 bytes long is ignored and leaves the mode unchanged.
        if (buffer.length != 5) {
            return;
        }
        // 开始传输数据
        transformMode = buffer[1] & 0xff;
        int status = buffer[2] & 0xff;
        if (status == 0x00) {
            // 开始
            logMessage("[Code01]receive: " + ByteUtils.toHexString(buffer)
                    + ", normal start transform data"
            );
        } else if (status == 0x01) {
            // 无需传输
            logMessage("[Code01]receive: " + ByteUtils.toHexString(buffer)
                    + ", WARNING!!! no more data"
            );
            notifySuccess("no more data");
        } else if (status == 0x02) {
            // 忙
            logMessage("[Code01]receive: " + ByteUtils.toHexString(buffer)
                    + ", WARNING!!!ERROR_BLE_BUSY"
            );
            notifyFailure(260, "ERROR_BLE_BUSY");
        }
    }

    /**
     * Handles the code 5 frame that closes a package. When the check fails, the ack carries its
     * code and the method returns before pendingChunks is cleared, before anything is stored and
     * before the upload delay is reset.
     */
    private void handleDataPacket(byte[] buffer) {
        // 拼接
        byte[] appendData = ByteUtils.concat(pendingChunks);
        // 校验
        int silceStatus = checkPackage(appendData, buffer);
        if (silceStatus != 0) {
            // 数据传输失败
            // soData 包不合法
            sendData(CommandFrames.ackFrame(silceStatus));
            return;
        }

        // Mode 1 decides "first package" by receivedPackages being empty. The first package is
        // parsed as the described packet that supplies timeDpId and dpDesList, and later packages
        // are parsed as batch data with those values and appended. Any parse failure sets the
        // status to 3, the same ack code as a CRC mismatch.
        if (transformMode == 1) {
            if (receivedPackages.size() == 0) {
                // 第一包
                final DataParseBean parseBean = BleDataParser.parseDescribedPacket(deviceId, appendData);
                if (parseBean == null) {
                    // 数据解析出错
                    silceStatus = 3;
                } else {
                    this.parseBean = parseBean;
                }
            } else {
                // 已经有一包了
                if (parseBean != null) {
                    final List<DataParseBean.BatchDps> appendBatchDps = BleDataParser.parseBatchData(
                            deviceId
                            , appendData
                            , parseBean.timeDpId
                            , parseBean.dpDesList
                    );
                    if (appendBatchDps == null) {
                        // 后续包解析错误
                        silceStatus = 3;
                    } else {
                        // 后续包解析合法
                        if (parseBean.batchDps == null) {
                            parseBean.batchDps = new ArrayList<DataParseBean.BatchDps>();
                        }
                        parseBean.batchDps.addAll(appendBatchDps);
                    }
                } else {
                    // 缺少第一包的解析结果
                    silceStatus = 3;
                }
            }
        }

        // add list将数据包按序添加到列表中
        if (transformMode != 1 || receivedPackages.size() > 0 || silceStatus == 0) {
            receivedPackages.add(appendData);
        }
        pendingChunks.clear();

        L.i(tag, "parseCode05:  check = " + silceStatus);
        logMessage("[Code05]" + "  check = " + silceStatus + ";(0x00->success；0x01->index error；0x02->length error)");
        // 正确接收到单次数据
        sendData(CommandFrames.ackFrame(silceStatus));

        // 重置消息时间
        handler.removeCallbacks(uploadTask);
        // Because the 10 s task restarts with each package, the upload from this path runs only
        // once packages stop arriving; the code 7 case cancels it.
        handler.postDelayed(uploadTask, checkDelayMs);
    }

    /**
     * Answers the code 7 frame, whose big-endian fields are the total length in bytes 1–4 and the
     * CRC32 in 5–8. These are checked against all stored packages joined together. check is 1 for
     * a frame that is not 9 bytes long or for a length mismatch, and 2 for a CRC mismatch.
     */
    private void handleEndPacket(byte[] buffer) {
        // 接收完全部数据
        int check = 0;
        // The total length and the CRC cover all stored packages, including any later package
        // whose parse failed in mode 1.
        byte[] appendData = ByteUtils.concat(receivedPackages);

        if (buffer.length == 9) {
            // 拼接数据，并计算CRC
            // 拼接crc;
            int length = (toUnsigned(buffer[1]) << 24) | (toUnsigned(buffer[2]) << 16) | (toUnsigned(buffer[3]) << 8) | toUnsigned(buffer[4]);
            int crc = (toUnsigned(buffer[5]) << 24) | (toUnsigned(buffer[6]) << 16) | (toUnsigned(buffer[7]) << 8) | toUnsigned(buffer[8]);
            L.i(tag, "parseCode07:  crc = " + crc + "，calc crc = " + ChecksumUtil.crc32(appendData) + "， length= " + length);
            // 校验crc
            if (appendData.length == length) {
                if (crc != ChecksumUtil.crc32(appendData)) {
                    check = 2;
                }
            } else {
                check = 1;
            }

        } else {
            check = 1;
        }
        // The result frame goes out before any parsing or upload. Mode 1 then uploads the entries
        // parsed package by package, whatever check is; other modes parse the joined bytes only
        // when check is 0 and otherwise fail with 264.
        L.i(tag, "parseCode07:  check = " + check);
        logMessage("[Code07] all data " + " check = " + check + "（0x00->success" + " 0x01->length error" + " 0x02->crc error）");
        // 返回以接收到全部数据
        sendData(CommandFrames.resultFrame(check));
        // 上传全部数据
        if (transformMode == 1) {
            // 上传数据
            uploadParsedData();
        } else {
            // 解析数据
            // 返回数据校验是否成功
            if (check == 0) {
                // 解析数据
                parseAsync(appendData);
            } else {
                // 失败
                notifyFailure(264, "ERROR_DATA_CHECK");
            }
        }
    }

    /**
     * Parses on an AsyncTask thread with parseDescribedPacketShortLength, then posts the outcome
     * to the main Handler, so channelCache, the upload and the listener are reached on the main
     * thread. The result stays in a local and does not replace the parseBean field, and the
     * returned 0 is the same on every call.
     */
    private int parseAsync(final byte[] data) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final DataParseBean parseBean = BleDataParser.parseDescribedPacketShortLength(deviceId, data);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (parseBean != null) {
                            String devId = channelCache.getDeviceId();
                            if (devId == null) {
                                notifyFailure(261, "ERROR_BLE_NO_DEV_ID");
                            } else {
                                logMessage("[parse][SUCCESS] parseBean.batchDps = " + parseBean.batchDps.size());
                                uploadToServer(devId, parseBean.batchDps);
                            }
                        } else {
                            //失败
                            logMessage("[parse][ERROR] Observer onError something wrong ");
                            notifyFailure(262, "ERROR_DATA_PARSE");
                        }
                    }
                });
            }
        });
        return 0;
    }

    /**
     * Writes only the end frame and leaves the transforming flag set; the run ends when the device
     * answers with code 10.
     */
    public void stop() {
        sendData(CommandFrames.endFrame());
    }

    // Missing from the first commit; written from its caller (BleControllerV1Plus): sets or, with
    // null, detaches the listener of the transfer without sending anything to the device.
    public void setListener(DataChannelListener dataListener) {
        this.listener = dataListener;
    }

    /**
     * Fails at once with 258 when no BLE id is set, and refuses a second open while a transfer
     * runs. A refused caller gets the failure on its own listener, and the running transfer keeps
     * its listener.
     */
    public void open(DataChannelListener dataListener) {
        logMessage("openDataChannel  =");
        if (TextUtils.isEmpty(deviceId)) {
            if (dataListener != null) {
                dataListener.onFail(258, "ERROR_BLE_ERROR");
            }
            logMessage("check uuid error  ERROR_BLE_ERROR");
            return;
        }

        // 传输中
        if (transforming.get()) {
            L.d(tag, "openDataChannel: already in transform data,please wait");
            if (dataListener != null) {
                dataListener.onFail(258, "already in transform data,please wait");
            }
            return;
        }

        // 交互回调
        transforming.set(true);
        // 设置传输超时
        handler.postDelayed(timeoutTask, dataTimeoutMs);
        // 数据传输回调
        this.listener = dataListener;
        // 清除数据包
        receivedPackages.clear();
        // Both buffers are emptied before the start frame is written, so leftovers from an earlier
        // run cannot join the new packages.
        pendingChunks.clear();
        // Send Command
        sendData(CommandFrames.startFrame());
    }

    /**
     * Must run before open. newDeviceId addresses writes and log entries, while bindDeviceId is
     * stored in channelCache for the upload step.
     */
    public void setDevice(String newDeviceId, String bindDeviceId) {
        deviceId = newDeviceId;
        channelCache.setDeviceInfo(bindDeviceId, newDeviceId);
    }

    /**
     * Null or empty frames are dropped before the timeout is touched. Any other frame, known code
     * or not, restarts the 20 s timeout.
     */
    public void onNotificationReceived(byte[] buffer) {
        L.d(tag, "onNotificationReceived() value = [" + ByteUtils.toHexString(buffer) + "]");
        if (buffer == null || buffer.length == 0) {
            return;
        }

        int code = buffer[0] & 0xff;

        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, dataTimeoutMs);

        switch (code) {
            case 1:
                handleStartPacket(buffer);
                break;
            case 4:
                handleIndexPacket(buffer);
                break;
            case 5:
                // 单次数据
                handleDataPacket(buffer);
                break;
            // All callbacks are cleared first, so neither the 10 s upload task nor the timeout can
            // fire while the end frame is checked and handled.
            case 7:
                // soData 全部数据
                // 取消超时
                handler.removeCallbacksAndMessages(null);
                handleEndPacket(buffer);
                break;
            // Code 10 ends the run with "stop success"; this is the reply expected after stop()
            // writes the end frame.
            case 10:
                // 停止完成
                notifySuccess("stop success");
                break;
        }
    }

}
