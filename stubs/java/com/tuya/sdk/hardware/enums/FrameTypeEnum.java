// Stand-in for the Tuya SDK's FrameTypeEnum (the types of LAN frames; not served by any registry):
// only the types HardwareManager names. The numbers are this stand-in's own, not the vendor's.
package com.tuya.sdk.hardware.enums;

public enum FrameTypeEnum {
    STATUS(1),
    DP_QUERY(2),
    DP_QUERY_NEW(3),
    HEART_BEAT(4);

    private final int type;

    FrameTypeEnum(int type) {
        this.type = type;
    }

    /** The type with that number, or null for an unknown one. */
    public static FrameTypeEnum to(int type) {
        for (FrameTypeEnum e : values()) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }
}
