// Stand-in for the Tuya SDK's ActiveEnum (whether a LAN gateway has been activated; not served by any
// registry); only the members the in-repo com.tuya files call. The number is the stand-in's own, not
// the vendor's.
package com.tuya.smart.interior.enums;

public enum ActiveEnum {
    ACTIVED(1);

    private final int type;

    ActiveEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
