/*
 * Loads a firmware image from a path on the executor, then serves it as fixed 16-byte blocks for a
 * BLE upgrade. readFile stores the bytes, their MD5 and a checksum. It then signals the handler
 * with 302, carrying the caller's offsetLen in arg1, or with 303 when the file is missing, empty
 * or unreadable. After 302 the caller pulls frames from getRequestPackage until it returns null,
 * and getIndex and getProgress report how far it got. readFile resets offset and index, and only
 * getRequestPackage advances them.
 */
package com.tuya.smart.common;

import android.os.Message;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleUpgradeDataModel {
    private static final String TAG = "BLEUpgradeDataModel";
    private SafeHandler handler;
    private byte[] fileData;
    private byte[] fileMd5;
    /**
     * Number of frames produced so far; each frame starts with it, and getProgress uses it to tell
     * whether sending has begun.
     */
    private int index = 0;
    private int packageSize;
    /**
     * Byte position in fileData where the next block starts.
     */
    private int offset;
    private int fileCrc = 0;
    private String packagePath;

    public BleUpgradeDataModel(SafeHandler handler, String path) {
        this.handler = handler;
        this.packagePath = path;
        this.packageSize = 16;
        this.offset = 0;
    }

    public void readFile(final int offsetLen) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                int re = 0;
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
                    re = fileInputStream.read(fileData);
                    fileInputStream.close();
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    fileMd5 = messageDigest.digest(fileData);
                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re +
                            ", md5 = " + ByteUtils.toHexString(fileMd5));
                    if (fileData.length == 0) {
                        handler.sendEmptyMessage(303);
                    } else {
                        fileCrc = ChecksumUtil.checksum(fileData);
                        // Resetting here makes a second read start a new pass from the first
                        // block.
                        offset = 0;
                        index = 0;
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

    /**
     * Call only after readFile has reported 302, since it reads fileData directly.
     */
    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + index + ", offset = " + offset + ", length = " + fileData.length + ", percent = " + (offset * 1.0f / fileData.length));
        if (offset >= fileData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        // A short last block is padded with 0xff, so every frame carries a full block; a 40-byte
        // file yields blocks of 16, 16 and 8 bytes, the last followed by eight 0xff bytes.
        byte[] defaultSlice = new byte[packageSize];
        Arrays.fill(defaultSlice, (byte) 0xff);
        byte[] slice = ByteUtils.slice(fileData, offset, packageSize);
        offset += slice.length;
        System.arraycopy(slice, 0, defaultSlice, 0, slice.length);
        byte[] indexData = ByteUtils.shortToBytes(index);
        // The CRC is taken over the padded block, so it covers the 0xff filler too.
        byte[] crc16 = ByteUtils.shortToBytes(BLEJniLib.crc4otaPackage(defaultSlice, defaultSlice.length));
        index = index + 1;
        List<byte[]> bytesList = new ArrayList<>(3);
        bytesList.add(indexData);
        bytesList.add(defaultSlice);
        bytesList.add(crc16);
        return ByteUtils.concat(bytesList);
    }

    public int getIndex() {
        return index;
    }

    public int getFileCrc() {
        return fileCrc;
    }

    public int getLength() {
        return fileData.length;
    }

    public int getProgress() {
        if (index == 0) {
            return 0;
        }
        // Truncated percentage of bytes sent; offset 48 of a 100-byte file gives 48, and it
        // reports 0 before the first frame.
        return (int) (offset * 1.0f / fileData.length * 100);
    }
}
