/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): a handle on one cloud device. */
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    void publishDps(String dps, IResultCallback callback);
    void registerDevListener(IDevListener listener);
    void unRegisterDevListener();
}
