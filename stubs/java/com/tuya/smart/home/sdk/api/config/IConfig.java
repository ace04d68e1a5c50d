// Stand-in for the Tuya SDK's IConfig (a device network-configuration job; not served by any
// registry). The in-repo com.tuya files call none of its members.
package com.tuya.smart.home.sdk.api.config;

public interface IConfig {
}
