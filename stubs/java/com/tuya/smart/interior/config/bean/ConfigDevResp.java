// Stand-in for the Tuya SDK's ConfigDevResp (the cloud's answer on devices activated with a
// token; not served by any registry). Members are added as included files call them.
package com.tuya.smart.interior.config.bean;

import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.interior.device.bean.GwDevResp;

import java.util.ArrayList;

public class ConfigDevResp {
    private ArrayList<GwDevResp> successDevices;
    private ArrayList<ConfigErrorRespBean> errorDevices;

    /** The devices activated with the token (null when the answer names none). */
    public ArrayList<GwDevResp> getSuccessDevices() { return successDevices; }
    public void setSuccessDevices(ArrayList<GwDevResp> successDevices) { this.successDevices = successDevices; }
    /** The devices that failed to pair with the token (null when the answer names none). */
    public ArrayList<ConfigErrorRespBean> getErrorDevices() { return errorDevices; }
    public void setErrorDevices(ArrayList<ConfigErrorRespBean> errorDevices) { this.errorDevices = errorDevices; }
}
