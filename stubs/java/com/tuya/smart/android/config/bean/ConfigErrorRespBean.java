// Stand-in for the Tuya SDK's ConfigErrorRespBean (a device the cloud reports as failed to pair;
// not served by any registry). The in-repo files only pass it on and write it out as JSON, so it
// has no members of its own; fastjson keeps no fields of it.
package com.tuya.smart.android.config.bean;

public class ConfigErrorRespBean {
}
