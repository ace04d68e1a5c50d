// Stand-in for the Tuya SDK's ErrorCode of standard-instruction control (not served by any
// registry); only the members the in-repo com.tuya files use. The values are the stand-in's own
// (each constant's name in lower-case dotted form), not the vendor's.
package com.tuya.sdk.device.standard.exception;

public final class ErrorCode {
    public static final String ERROR_CODE_PRODUCT_NOT_COMPATIBLE = "error.code.product.not.compatible";
    public static final String ERROR_CODE_DPCODE_NO_MATCH_STRATEGY = "error.code.dpcode.no.match.strategy";

    private ErrorCode() {
    }
}
