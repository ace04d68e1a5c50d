/*
 * Asks the BLE layer to set the MTU for one device and reports the outcome through a two-method
 * callback.
 */
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.response.BleMtuResponse;

public class MtuRequest extends ActionCallbacks {

    private String deviceId;
    private int mtu;
    private MtuCallback callback;

    public interface MtuCallback {
        void onSuccess(Integer mtuResult);

        void onFailure(String code, String message);

    }

    public MtuRequest(String deviceId, int mtu, MtuCallback callback) {
        this.deviceId = deviceId;
        this.mtu = mtu;
        this.callback = callback;
    }

    public void requestMtu() {
        sendMtuRequest(deviceId, mtu, new BleMtuResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (callback != null) {
                    // Only code 0 counts as success, and it passes on the granted value in data.
                    // Any other code is replaced by the fixed code 15001, so the BLE layer's own
                    // code is not passed on. With a null callback the response is ignored.
                    if (code == 0) {
                        callback.onSuccess(data);
                    } else {
                        callback.onFailure("15001", "request mtu fail");
                    }
                }
            }
        });
    }

}
