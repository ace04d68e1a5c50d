// Stand-in for the Tuya SDK's IDeviceListener (device info listener; not served by any registry); its callers only pass it on.
package com.tuya.smart.sdk.api;

public interface IDeviceListener {
}
