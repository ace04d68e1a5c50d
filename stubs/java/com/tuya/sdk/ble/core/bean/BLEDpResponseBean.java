// Stand-in for the Tuya BLE SDK's BLEDpResponseBean (not served by any registry): the data points of
// one BLE dp report.
package com.tuya.sdk.ble.core.bean;

import java.util.ArrayList;
import java.util.List;

public class BLEDpResponseBean {
    private List<BLEDpBean> dpList = new ArrayList<>();
    private int type;

    /** The kind of report the dps came in (DpsCache keeps its merged copy as type 4). */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public List<BLEDpBean> getDpList() {
        return dpList;
    }
}
