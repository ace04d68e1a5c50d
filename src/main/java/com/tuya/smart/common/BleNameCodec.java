// Missing from the first commit; written from its caller (BaseConnect): packs a device uuid into
// bytes for the pair command. The uuid's characters are read as URL-safe Base64 digits, so a
// 20-character uuid takes 15 bytes.
package com.tuya.smart.common;

import android.util.Base64;

public class BleNameCodec {

    public static byte[] encode(String uuid) {
        return Base64.decode(uuid, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
