// Stand-in for the Tuya BLE SDK's BLEActiveBean (the cloud's answer to activating a BLE device;
// not served by any registry). The in-repo com.tuya files read none of its members.
package com.tuya.sdk.ble.core.bean;

public class BLEActiveBean {
}
