/*
 * Holds a firmware file in memory and cuts it into numbered packets for an upgrade transfer.
 * loadPackageFile must run first: on a worker it reads the whole file, computes its MD5 and the
 * version bytes, then posts 302 to the handler on success or 303 on any failure. After that,
 * buildStartPackage gives the header that describes the file, and checkResumeOffset and setOffset
 * choose the byte position to resume from. getRequestPackage is then called repeatedly until it
 * returns null, and each call advances offset and packageIndex.
 */
package com.tuya.smart.common;

import android.os.Handler;

import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtaUpgradeDataModel {
    private static final String TAG = "BLEUpgradeV3DataModel";
    /**
     * The entire file contents; null until loadPackageFile has read the file.
     */
    private byte[] requestPackages;
    private int offset = 0;
    /**
     * Number of file bytes per packet; setPacketSize keeps it at 10 or more.
     */
    private int packetSize = 10;
    private byte[] versionBytes = new byte[]{0x0, 0x0, 0x0, 0x0};
    private String versionName;
    private Handler handler;
    private byte[] fileMd5;
    private int fileType;
    private String mPackagePath;
    private int packageIndex;

    public OtaUpgradeDataModel(SafeHandler handler, int fileType, String versionName, String mPackagePath) {
        this.handler = handler;
        this.versionName = versionName;
        this.fileType = fileType;
        this.mPackagePath = mPackagePath;
        this.packageIndex = 0;
    }

    /**
     * Computes CRC32 over the first alreadyLength bytes reported back and resumes there only if it
     * matches alreadyCRC32. A mismatch or any exception gives 0.
     */
    public int checkResumeOffset(OTAFileRep offRepData) {
        try {
            int alreadyLength = offRepData.alreadyLength;
            long alreadyCRC32 = offRepData.alreadyCRC32;
            byte[] bytes = ByteUtils.slice(requestPackages, 0, alreadyLength);
            long currentCRC = ChecksumUtil.crc32(bytes);
            if (currentCRC == alreadyCRC32) {
                return alreadyLength;
            }
            L.e(TAG, "getFileAccessIndex: " + " crc32 is not equal \uff0c" + "start from 0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setOffset(int offset) {
        L.d(TAG, "setOffsetIndex() called with: offsetIndex = [" + offset + "]");
        this.offset = offset;
        // The packet index restarts at 0 even when resuming from a non-zero byte offset.
        this.packageIndex = 0;
    }

    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + packageIndex + ", offset = " + this.offset + ", length = " + requestPackages.length + ", percent = " + (this.offset * 1.0f / requestPackages.length));
        if (this.offset >= requestPackages.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        // offset advances by the length actually sliced. With 25 bytes and packetSize 10, the
        // packets carry 10, 10 and 5 bytes, and the fourth call returns null.
        byte[] packetBytes = ByteUtils.slice(requestPackages, this.offset, packetSize);
        this.offset += packetBytes.length;
        // Packet layout is the fileType byte, the index, the data length, the CRC16 of the data,
        // then the data itself; index and length use little-endian encoding.
        byte[] indexBytes = ByteUtils.intToBytesLE(packageIndex);
        byte[] lengthBytes = ByteUtils.intToBytesLE(packetBytes.length);
        byte[] packetChecksum = ChecksumUtil.crc16(packetBytes);
        byte[] methodBytes = new byte[]{(byte) fileType};
        packageIndex++;
        List<byte[]> result = new ArrayList<>();
        result.add(methodBytes);
        result.add(indexBytes);
        result.add(lengthBytes);
        result.add(packetChecksum);
        result.add(packetBytes);
        byte[] resultBytes = ByteUtils.concat(result);
        return resultBytes;
    }

    /**
     * Returns null and sends 303 if the file has not loaded yet. The length and CRC32 here use
     * big-endian order, while the packet fields use ByteUtils.intToBytesLE.
     */
    public byte[] buildStartPackage(String productId) {
        if (requestPackages == null) {
            handler.sendEmptyMessage(303);
            return null;
        }
        List<byte[]> result = new ArrayList<>();
        result.add(new byte[]{(byte) fileType});
        byte[] productIdBytes = StringUtils.getBytes(productId);
        result.add(productIdBytes);
        result.add(versionBytes);

        result.add(fileMd5);
        byte[] allLength = ByteUtils.intToBytes(requestPackages.length);
        result.add(allLength);
        byte[] checksum = ByteUtils.intToBytes(ChecksumUtil.crc32(requestPackages));
        result.add(checksum);
        return ByteUtils.concat(result);
    }

    public int getPackageIndex() {
        return packageIndex;
    }

    public void setPacketSize(int size) {
        // setPacketSize(5) yields 10.
        packetSize = (size < 10) ? 10 : size;
    }

    public int getProgressPercent() {
        // Reports 0 before the first packet is built. Otherwise it gives bytes sent over file
        // length; for example, offset 500 of 2000 gives 25.
        if (packageIndex == 0) {
            return 0;
        }
        return (int) (offset * 1.0f / requestPackages.length * 100);
    }

    public int getFileType() {
        return fileType;
    }

    public void loadPackageFile() {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + mPackagePath);
                File binFile = new File(mPackagePath);
                if (!binFile.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    handler.sendEmptyMessage(303);
                } else {
                    try {
                        // Version parts fill versionBytes from the right: "1.2.3" writes 3, 2 and
                        // 1 into indexes 3, 2 and 1 and leaves index 0 at 0. A part that is not a
                        // number, or more than four parts, throws and ends in 303.
                        String[] split = versionName.split("\\.");
                        Arrays.fill(versionBytes, (byte) 0);
                        for (int i = 0, length = split.length; i < length; i++) {
                            versionBytes[3 - i] = (byte) Integer.parseInt(split[length - 1 - i]);
                        }

                        Long fLen = binFile.length();
                        // The file length is narrowed to int, and the file is read with a single
                        // read call into the array.
                        requestPackages = new byte[fLen.intValue()];
                        FileInputStream in = new FileInputStream(binFile);
                        int re = in.read(requestPackages);
                        in.close();
                        // An empty file counts as a failure and is reported with 303.
                        if (requestPackages.length == 0) {
                            handler.sendEmptyMessage(303);
                            return;
                        }
                        // The MD5 covers the whole file; buildStartPackage places it in the start
                        // package.
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        fileMd5 = md.digest(requestPackages);
                        L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteUtils.toHexString(fileMd5));
                        handler.sendEmptyMessage(302);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(303);
                    }
                }
            }
        });
    }
}
