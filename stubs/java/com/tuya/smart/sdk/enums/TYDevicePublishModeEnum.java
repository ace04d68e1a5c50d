// Stand-in for the Tuya SDK's TYDevicePublishModeEnum (how dps are sent: LAN, cloud or either; not
// served by any registry). No caller names a constant, so the names are this stand-in's own.
package com.tuya.smart.sdk.enums;

public enum TYDevicePublishModeEnum {
    TYDevicePublishModeAuto,
    TYDevicePublishModeLocal,
    TYDevicePublishModeInternet
}
