// Stand-in for the Tuya BLE SDK's BleWriteException (a packet write failed or was not acknowledged), written from its caller BleWriteThread.
package com.tuya.sdk.ble.core.exception;

public class BleWriteException extends Exception {
    public BleWriteException(String message) {
        super(message);
    }
}
