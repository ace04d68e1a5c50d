// Stand-in for the Tuya SDK's ITuyaDeviceUpgradeStatusCallback (firmware upgrade status listener; not served by any registry); its callers only pass it on.
package com.tuya.smart.home.sdk.callback;

public interface ITuyaDeviceUpgradeStatusCallback {
}
