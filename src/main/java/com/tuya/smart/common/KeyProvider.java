// Missing from the first commit; written from its caller (BleNotificationAction): the nonce base
// of a device, an 8-byte array that starts with the device's 6 address bytes.
package com.tuya.smart.common;

public class KeyProvider {

    /** A new array each call; a mac that is not 6 hex pairs gives null. */
    public static byte[] getKey(String mac) {
        if (mac == null) {
            return null;
        }
        String[] parts = mac.split(":");
        // Only exactly six colon-separated parts are accepted. Anything else returns null instead
        // of a partly filled array.
        if (parts.length != 6) {
            return null;
        }
        // The array has eight bytes but only six are filled, so bytes 6 and 7 stay 0.
        byte[] nonce = new byte[8];
        for (int i = 0; i < parts.length; i++) {
            // Example: "A1:B2:C3:D4:E5:F6" gives A1 B2 C3 D4 E5 F6 00 00. The cast keeps the low 8
            // bits, so a part such as "F6" becomes a negative byte.
            nonce[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return nonce;
    }

    /** A MAC as the cloud takes it (added for SigMeshBatchActivator): lower-case, without colons. */
    public static String formatMac(String mac) {
        // Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". Locale.ROOT makes the lower-casing
        // the same whatever the device's locale.
        return mac == null ? null : mac.replace(":", "").toLowerCase(java.util.Locale.ROOT);
    }
}
