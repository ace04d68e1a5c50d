// Missing from the first commit; written from its callers (BaseConnect, BleScanParser): packs a
// device uuid into bytes for the pair command and reads it back from a broadcast. The uuid's
// characters are read as URL-safe Base64 digits, so a 20-character uuid takes 15 bytes; trailing
// 0xFF bytes are padding and are dropped when decoding.
package com.tuya.smart.common;

import android.util.Base64;

public class BleNameCodec {

    public static byte[] encode(String uuid) {
        return Base64.decode(uuid, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String decode(byte[] data) {
        int length = data.length;
        while (length > 0 && data[length - 1] == (byte) 0xFF) {
            length--;
        }
        return Base64.encodeToString(data, 0, length, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
