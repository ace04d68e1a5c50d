// Stand-in for the Tuya SDK's PushAlarmBean (an alarm push message; not served by any registry).
// The in-repo com.tuya files only pass it along.
package com.tuya.smart.android.push.bean;

public class PushAlarmBean {
}
