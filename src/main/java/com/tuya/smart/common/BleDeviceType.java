// Missing from the first commit; written from its caller (BleAbstractController): BLE device types.
// The vendor's numbering appears nowhere in the repo; TYPE_DEFAULT is the stand-in's own value 0,
// the value of a device type that was never set.
package com.tuya.smart.common;

public class BleDeviceType {
    public static final int TYPE_DEFAULT = 0;
}
