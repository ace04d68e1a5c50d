// Stand-in for the Tuya SDK's DataTypeEnum (the "type" of a data-point schema; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.device.enums;

public enum DataTypeEnum {
    OBJ("obj"), RAW("raw");

    private final String type;

    DataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
