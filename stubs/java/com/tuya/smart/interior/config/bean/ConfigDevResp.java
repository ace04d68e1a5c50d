// Stand-in for the Tuya SDK's ConfigDevResp (the cloud's answer on devices activated with a
// token; not served by any registry). Members are added as included files call them.
package com.tuya.smart.interior.config.bean;

public class ConfigDevResp {
}
