// Stand-in for the Tuya BLE scan library's FilterTypeEnum (not served by any registry): ADD joins a
// request to the running scan.
package com.tuya.sdk.blescan;

public enum FilterTypeEnum {
    ADD
}
