// Missing from the first commit; written from its caller ConnectManager: makes the controller for a
// scanned device type (BleScanTypes). Which controller serves which advert type is this package's own
// reading of the parser and the controllers (key/MAC adverts: Wi-Fi V1, service adverts: V1 and V1+,
// beacon adverts: V2, the non-mesh beacon with Wi-Fi: Wi-Fi V2).
package com.tuya.smart.common;

/**
 * Static-only; the private constructor keeps it from being instantiated.
 */
public final class ControllerFactory {
    private ControllerFactory() {
    }

    /**
     * Returns a new controller on each call. A type with no case, including any BleScanTypes value
     * not listed here, gets a BleController, so the call never returns null.
     */
    public static BleConnectApi create(int deviceType) {
        switch (deviceType) {
            case BleScanTypes.TYPE_KEY:
                return new BleWifiV1Controller();
            case BleScanTypes.TYPE_SERVICE_OFF:
                return new BleDeviceController();
            case BleScanTypes.TYPE_SERVICE_ON:
                return new BleControllerV1Plus();
            case BleScanTypes.TYPE_ENCRYPTED_C:
                return new WifiV2Controller();
            default:
                return new BleController();
        }
    }
}
