// Stand-in for the Tuya SDK's TuyaNetworkApi (not served by any registry); only the members the
// in-repo com.tuya files call. The AES with a device's local key is AESUtil's ("AES", key = the
// local key's bytes), as MessageCodec uses it for the same key.
package com.tuya.smart.android.device;

import com.tuya.smart.android.common.utils.AESUtil;

import java.nio.charset.StandardCharsets;

public final class TuyaNetworkApi {
    private TuyaNetworkApi() {
    }

    private static AESUtil aes(String localKey) {
        AESUtil aesUtil = new AESUtil();
        aesUtil.setALGO("AES");
        aesUtil.setKeyValue(localKey.getBytes());
        return aesUtil;
    }

    /** The content encrypted with the local key, or null when that fails. */
    public static byte[] encryptAesData(String content, String localKey) {
        try {
            return aes(localKey).encryptWithBytes(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The data decrypted with the local key, or null when that fails. */
    public static byte[] parseAesData(byte[] data, String localKey) {
        try {
            return aes(localKey).decrypt(data).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
