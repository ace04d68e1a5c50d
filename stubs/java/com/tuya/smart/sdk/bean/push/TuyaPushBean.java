// Stand-in for the Tuya SDK's TuyaPushBean (a push message that came by MQTT; not served by any registry).
// The in-repo com.tuya files only pass it along.
package com.tuya.smart.sdk.bean.push;

public class TuyaPushBean {
}
