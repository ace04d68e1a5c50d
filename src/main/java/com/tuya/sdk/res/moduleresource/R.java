package com.tuya.sdk.res.moduleresource;

public final class R {
    private R() {}

    public static final class string {
        public static final int tuya_sdk_common_lang = 2131755152;

        private string() {}
    }
}
