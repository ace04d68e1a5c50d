// Stand-in for the Tuya SDK's DataPointTypeEnum (the period of data-point statistics; not served by any
// registry). No caller names a constant, so the names are this stand-in's own.
package com.tuya.smart.android.device.enums;

public enum DataPointTypeEnum {
    DAY,
    WEEK,
    MONTH
}
