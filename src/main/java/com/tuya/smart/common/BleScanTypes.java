// Missing from the first commit; written from its callers (BleScanParser sets one of these as a scanned
// device's type, ConnectManager and ControllerFactory read it). The numbers are this package's own.
package com.tuya.smart.common;

public final class BleScanTypes {
    private BleScanTypes() {
    }

    /** Manufacturer data with a "key" device name and a plain MAC address. */
    public static final int TYPE_KEY = 1;
    /** Service payload, not bonded. */
    public static final int TYPE_SERVICE_OFF = 2;
    /** Service payload, bonded. */
    public static final int TYPE_SERVICE_ON = 3;
    /** Beacon type 2 with an encrypted address. */
    public static final int TYPE_SIMPLE = 4;
    /** Beacon type 3, mesh device without the 0x04/0x08 flags. */
    public static final int TYPE_ENCRYPTED_A = 5;
    /** Beacon type 3, mesh device with one of the 0x04/0x08 flags. */
    public static final int TYPE_ENCRYPTED_B = 6;
    /** Beacon type 3, not a mesh device (BLE + Wi-Fi). */
    public static final int TYPE_ENCRYPTED_C = 7;

    /**
     * The two mesh types: a mesh device is reached through the mesh, so its address is not kept for a
     * direct connect.
     */
    public static final int NO_CACHE_DEVICE_TYPE = TYPE_ENCRYPTED_A;
    public static final int NO_CACHE_DEVICE_TYPE_2 = TYPE_ENCRYPTED_B;
}
