// Stand-in for the Tuya SDK's HgwBean (a LAN gateway found on the network; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.hardware.bean;

public class HgwBean {
}
