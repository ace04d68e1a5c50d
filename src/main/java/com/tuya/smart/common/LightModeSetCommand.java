/*
 * Builds a mesh request sent with code 0xC4, answered with code 0xC5, with a two-second timeout.
 * The caller supplies the prefix and suffix bytes at construction, and buildPayload places a fixed
 * 12-byte block between them.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.ArrayList;
import java.util.List;

/**
 * mesh 灯模式设置命令，负载由前缀、固定字段和后缀拼接而成
 *
 *
 */
public class LightModeSetCommand extends MeshCommand {

    private static final String ACTION_NAME = "LightModeSetAction";
    private static final int TIMEOUT_MS=2*1000;
    /**
     * These static codes are shared by every instance and are passed to the superclass
     * constructor.
     */
    protected static int requestCode = 0xC4;
    protected static int responseCode = 0xC5;
    private byte[] prefix;
    private byte[] suffix;

    public LightModeSetCommand(byte[] prefix,byte[] suffix){
        super(0x07D00004, TIMEOUT_MS, requestCode, responseCode, null);
        this.prefix=prefix;
        this.suffix=suffix;
    }

    @Override
    protected CommandBean createCommand(String address, byte[] key, CommandBean.CommandType commandType) {
        return buildCommandBean(address,key,commandType);
    }

    @Override
    public byte[] buildPayload() {
        // Each payload build also refreshes the inherited encodedData from the current address.
        encodedData= CommandEncoder.encode(address);

        // The mode byte is always zero here.
        byte[] bestMode={(byte)0x00};
        // With a 1-byte prefix and a 1-byte suffix, the result is 1+2+1+4+2+3+1 = 14 bytes, in
        // exactly this order.
        List<byte[]> payload=new ArrayList<>();
        payload.add(prefix);
        payload.add(new byte[]{(byte)0x00,(byte)0x00});
        payload.add(bestMode);
        payload.add(new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00});
        payload.add(new byte[]{(byte)0xFF,(byte)0xFF});  //FF FF
        payload.add(new byte[]{(byte)0x00,(byte)0x00,(byte)0x00});
        payload.add(suffix);
        byte[] bytes=ByteUtils.concat(payload);
        return bytes;
    }

    @Override
    public int getResponseType() {
        return responseCode;
    }

}
