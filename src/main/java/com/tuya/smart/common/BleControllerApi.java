// Missing from the first commit; written from its callers (V1PlusDataReceiver, the BLE
// controllers that implement it): a controller that hands out its secret keys by index.
package com.tuya.smart.common;

public interface BleControllerApi {
    byte[] getSecretKey(int index);
}
