// Stand-in for the Tuya SDK's PushStatusBean (the phone's push settings as the cloud keeps them; not served by any registry).
// The in-repo com.tuya files only pass it along.
package com.tuya.smart.sdk.bean.push;

public class PushStatusBean {
}
