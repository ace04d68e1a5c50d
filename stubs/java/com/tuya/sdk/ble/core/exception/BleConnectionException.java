// Stand-in for the Tuya BLE SDK's BleConnectionException (the BLE link broke while requests were pending), written from its caller BleWriteThread.
package com.tuya.sdk.ble.core.exception;

public class BleConnectionException extends Exception {
    public BleConnectionException(String message) {
        super(message);
    }
}
