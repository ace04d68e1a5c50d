/*
 * Builds a mesh request sent with code 0xC5, answered with code 0xC6, with a two-second timeout
 * and the same first constructor argument as the mode-set command.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

/**
 * mesh 灯模式命令，负载为空
 *
 *
 */
public class LightModeStatusCommand extends MeshCommand {

    private static final String ACTION_NAME = "LightModeSetAction";
    private static final int TIMEOUT_MS=2*1000;
    protected static int requestCode = 0xC5;
    protected static int responseCode = 0xC6;

    public LightModeStatusCommand(){
        super(0x07D00004, TIMEOUT_MS, requestCode, responseCode, null);
    }

    @Override
    protected CommandBean createCommand(String address, byte[] key, CommandBean.CommandType commandType) {
        return buildCommandBean(address,key,commandType);
    }

    @Override
    public byte[] buildPayload() {
        // Only refreshes the inherited encodedData from the address; the returned payload is
        // always zero length.
        encodedData= CommandEncoder.encode(address);
        return new byte[]{};
    }

    @Override
    public int getResponseType() {
        return responseCode;
    }

}
