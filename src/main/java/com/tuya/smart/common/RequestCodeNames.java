// Missing from the first commit; written from its only caller (BleX1Request.toString): the log
// name of a request code. The vendor's names for its codes appear nowhere in the repo, so the
// names are the stand-in's own: "REQUEST_" and the code.
package com.tuya.smart.common;

/**
 * Builds a request code's log name by putting a fixed prefix before the number, so code 5 becomes
 * REQUEST_5.
 */
public class RequestCodeNames {
    public static String getName(int code) {
        return "REQUEST_" + code;
    }
}
