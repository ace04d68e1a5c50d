// Stand-in for the Tuya BLE SDK's BleLevelException (the writer refused a request below its minimum level), written from its caller BleWriteThread.
package com.tuya.sdk.ble.core.exception;

public class BleLevelException extends Exception {
    public BleLevelException(String message) {
        super(message);
    }
}
