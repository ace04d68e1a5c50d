// Stand-in for the Tuya BLE SDK's ResetDeviceManager (not served by any registry); only the member the
// scanners call: bound devices seen in a scan are kept (latest sighting per uuid) for the device reset.
// resetDevice (ResetDeviceThread's call) resets the thread's device through ConnectManager.
package com.tuya.sdk.ble.core.manager;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.common.ConnectManager;
import com.tuya.smart.common.ResetDeviceThread;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public enum ResetDeviceManager {
    INSTANCE;

    private static final String TAG = "tyble_ResetManager";
    private static final long RESET_TIMEOUT_S = 30;
    private final Map<String, BLEScanDevBean> boundDevices = new ConcurrentHashMap<>();

    public void checkDeviceForReset(BLEScanDevBean bean) {
        if (bean == null || bean.devUuId == null || !bean.isBind) {
            return;
        }
        L.d(TAG, "checkDeviceForReset: " + bean);
        boundDevices.put(bean.devUuId, bean);
    }

    /**
     * Called by a ResetDeviceThread for the device it has taken: resets it through its controller
     * (ConnectManager.resetDevice) and waits up to RESET_TIMEOUT_S for the answer, so the thread runs
     * one reset at a time. A device with no controller is not reset.
     */
    public void resetDevice() {
        if (!(Thread.currentThread() instanceof ResetDeviceThread)) {
            return;
        }
        final String uuid = ((ResetDeviceThread) Thread.currentThread()).getCurrentUuid();
        final CountDownLatch done = new CountDownLatch(1);
        boolean started = ConnectManager.getInstance().resetDevice(uuid, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                L.e(TAG, "resetDevice: " + uuid + " failed " + code + " " + error);
                done.countDown();
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "resetDevice: " + uuid + " reset");
                boundDevices.remove(uuid);
                done.countDown();
            }
        });
        if (!started) {
            L.e(TAG, "resetDevice: no controller for " + uuid);
            return;
        }
        try {
            done.await(RESET_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
