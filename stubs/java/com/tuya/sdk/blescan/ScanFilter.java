// Stand-in for the Tuya BLE scan library's ScanFilter (not served by any registry): a request is told
// of an advert only when filter accepts it; filterOnly accepting it keeps it from the request too
// (the filter has consumed it).
package com.tuya.sdk.blescan;

public interface ScanFilter {
    boolean filter(ScanLeBean scanLeBean);

    boolean filterOnly(ScanLeBean scanLeBean);
}
