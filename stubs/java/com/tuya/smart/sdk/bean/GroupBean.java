// Stand-in for the Tuya SDK's GroupBean (a group of devices as the cloud describes it; not served by
// any registry). The in-repo com.tuya files only pass it along.
package com.tuya.smart.sdk.bean;

public class GroupBean {
}
