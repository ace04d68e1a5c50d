/* Stand-in for the Tuya cloud SDK's ProductBean (not served): the product a device belongs to; only the members its callers use. */
package com.tuya.smart.sdk.bean;

public class ProductBean {
    private boolean wifi;

    /** Whether the product has a Wi-Fi module (besides Bluetooth). */
    public boolean hasWifi() {
        return wifi;
    }

    private long attribute;

    /** The product's attribute bits. */
    public long getAttribute() {
        return attribute;
    }

    private StandSchema sSchema;

    /** The product's standard-instruction schema, or null when it has none. */
    public StandSchema getsSchema() {
        return sSchema;
    }
}
