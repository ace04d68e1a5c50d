/*
 * Loads a firmware image on the executor and serves it for a resumable BLE upgrade. readFile
 * stores the bytes and their MD5 and signals 302 or 303 on the handler, and packageFileInfo then
 * builds the file-description frame. getFileAccessIndex compares the device's reported MD5 and
 * partial checksum with the local file to pick a resume offset. setOffsetIndex applies that offset
 * before getRequestPackage hands out data frames until it returns null. index counts frames since
 * the last setOffsetIndex, while offset is a byte position in the file.
 */
package com.tuya.smart.common;

import android.os.Message;

import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleUpgradeV2DataModel {
    private static final String TAG = "BLEUpgradeV2DataModel";
    private SafeHandler handler;
    private byte[] fileData;
    private byte[] fileMd5;
    private int offset;
    /**
     * Bytes per data frame, 10 by default; setPackageSize never lets it drop below 10.
     */
    private int packageSize;
    private int index;
    private String packagePath;

    public BleUpgradeV2DataModel(SafeHandler handler, String path) {
        this.offset = 0;
        this.packageSize = 10;
        this.index = 0;
        this.handler = handler;
        this.packagePath = path;
        this.index = 0;
    }

    /**
     * Returns the byte count the device already holds only when the MD5 matches and the checksum
     * of that many leading bytes equals the device's value. Any mismatch restarts from 0. It needs
     * readFile to have completed.
     */
    public int getFileAccessIndex(OTA2AccessBean info) {
        byte[] alreadyMd5 = info.getMd5();
        if (Arrays.equals(alreadyMd5, fileMd5)) {//已存在同一个文件
            int alreadyCrc = info.getAlreadyCrc();
            int alreadyLen = info.getAlreadyIndex();
            // alreadyIndex is used as a byte length here, and the same value is returned as the
            // resume offset.
            byte[] calculateBytes = ByteUtils.slice(fileData, 0, alreadyLen);
            int calculateCrc = ChecksumUtil.checksum(calculateBytes);
            if (alreadyCrc == calculateCrc) {
                return info.getAlreadyIndex();
            }
        } else {
            L.e(TAG, "getFileAccessIndex: md5 is not equal \uff0cstart from 0");
        }
        return 0;
    }

    public void readFile(final int offsetLen) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + packagePath);
                File file = new File(packagePath);
                if (!file.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    // 303: cache read failed
                    handler.sendEmptyMessage(303);
                    return;
                }
                try {
                    Long fileLen = file.length();
                    fileData = new byte[fileLen.intValue()];
                    FileInputStream fileInputStream = new FileInputStream(file);
                    int re = fileInputStream.read(fileData);
                    fileInputStream.close();
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    fileMd5 = messageDigest.digest(fileData);
                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteUtils.toHexString(fileMd5));
                    // Unlike the 16-byte model, offset and index are not reset here;
                    // setOffsetIndex sets them.
                    if (fileData.length == 0) {
                        handler.sendEmptyMessage(303);
                    } else {
                        Message message = Message.obtain();
                        // 302: cache ready
                        message.what = 302;
                        message.arg1 = offsetLen;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(303);
                }
            }
        });

    }

    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + index + ", offset = " + offset + ", length = " + fileData.length + ", percent = " + (offset * 1.0f / fileData.length));
        if (offset >= fileData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        // No padding: the last frame carries only the remaining bytes, and its length field says
        // so; 25 bytes at size 10 give 10, 10 and 5.
        byte[] slice = ByteUtils.slice(fileData, offset, packageSize);
        offset += slice.length;
        // This checksum covers only the slice and is written little-endian.
        byte[] checksum = ByteUtils.intToBytesLE(ChecksumUtil.checksum(slice));
        byte[] length = ByteUtils.shortToBytes(slice.length);
        byte[] address = ByteUtils.shortToBytes(index);
        index = index + 1;
        List<byte[]> bytesList = new ArrayList<>();
        bytesList.add(address);
        bytesList.add(length);
        bytesList.add(checksum);
        bytesList.add(slice);
        return ByteUtils.concat(bytesList);
    }

    public byte[] packageFileInfo(String productId) {
        // When no file has been loaded it sends 303 and returns null, so callers must check for
        // null.
        if (fileData == null) {
            handler.sendEmptyMessage(303);
            return null;
        }
        List<byte[]> bytesList = new ArrayList<>();
        byte[] productIdBytes = StringUtils.getBytes(productId);
        // Frame body is product id, four 0xff bytes, MD5, file length, whole-file checksum, then 16
        // zero bytes.
        byte[] reserved = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte[] md5 = fileMd5;
        byte[] length = ByteUtils.intToBytesLE(fileData.length);
        byte[] checksum = ByteUtils.intToBytesLE(ChecksumUtil.checksum(fileData));
        byte[] placeHolder = new byte[16];
        Arrays.fill(placeHolder, (byte) 0x0);

        bytesList.add(productIdBytes);
        bytesList.add(reserved);
        bytesList.add(md5);
        bytesList.add(length);
        bytesList.add(checksum);
        bytesList.add(placeHolder);

        byte[] fileInfo = ByteUtils.concat(bytesList);
        L.i(TAG, "packageFileInfo: value = " + ByteUtils.toHexString(fileInfo));

        // The head holds the body length and the body checksum, both little-endian, ahead of the
        // body they describe.
        byte[] head = ByteUtils.concat(ByteUtils.intToBytesLE(fileInfo.length), ByteUtils.intToBytesLE(ChecksumUtil.checksum(fileInfo)));
        byte[] packageV = ByteUtils.concat(head, fileInfo);
        L.i(TAG, "packageFileInfo: head = " + ByteUtils.toHexString(head));
        L.i(TAG, "packageFileInfo: packageV = " + ByteUtils.toHexString(packageV));

        return packageV;
    }

    public int getIndex() {
        return index;
    }

    /**
     * offsetIndex is a byte offset, such as the one getFileAccessIndex returns; index restarts at
     * 0, so frame numbers count from the resume point.
     */
    public void setOffsetIndex(int offsetIndex) {
        L.d(TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        offset = offsetIndex;
        index = 0;
    }

    public int getProgress() {
        if (index == 0) {
            return 0;
        }
        // Progress is measured from the start of the file, so after one frame a resumed transfer
        // already shows its resume share.
        return (int) (offset * 1.0f / fileData.length * 100);
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize < 10 ? 10 : packageSize;
    }
}
