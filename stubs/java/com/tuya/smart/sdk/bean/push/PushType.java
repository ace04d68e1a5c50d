// Stand-in for the Tuya SDK's PushType (a kind of push message; not served by any registry). The
// values are TuyaPushManager's own TYPE_COMMON_PUSH and TYPE_MARKETING_PUSH; the constant names
// are the stand-in's, not the vendor's.
package com.tuya.smart.sdk.bean.push;

public enum PushType {
    COMMON(1),
    MARKETING(4);

    private final int value;

    PushType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
