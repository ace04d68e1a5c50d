// Stand-in for the Tuya BLE SDK's EnumSchemaExBean (an enum data point's schema property, parsed
// by fastjson: its allowed values in order; not served by any registry).
package com.tuya.sdk.ble.core.bean;

import java.util.List;

public class EnumSchemaExBean {
    private List<String> range;

    public List<String> getRange() {
        return range;
    }

    public void setRange(List<String> range) {
        this.range = range;
    }
}
