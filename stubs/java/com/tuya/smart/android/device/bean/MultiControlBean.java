// Stand-in for the Tuya SDK's MultiControlBean (one multi-control group; not served by any registry).
// The in-repo com.tuya files only pass it along between the cloud and their callers.
package com.tuya.smart.android.device.bean;

public class MultiControlBean {
}
