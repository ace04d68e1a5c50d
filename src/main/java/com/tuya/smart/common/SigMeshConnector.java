/*
 * Drives a BLE connection to one mesh device found by a scan and reports progress to an
 * ActivatorListener. startLogin stores the device and calls connectDevice, which registers a
 * status listener and then either reports an existing link at once or starts a connect whose
 * response passes the discovered services to the listener. The connected flag is shared by both
 * paths and by the status listener. It keeps success from being reported twice, and it makes a
 * link drop count as a failure only after a success. retryLogin and stopLogin reset that state,
 * and retryLogin schedules a disconnect and a fresh connect on the main thread.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class SigMeshConnector {
    private SearchDeviceBean deviceBean;
    private ActivatorListener callback;
    /**
     * Becomes true on the first success report and goes back to false on a drop, a retry or a
     * stop.
     */
    private boolean connected = false;
    private BluetoothClient bluetoothClient = BleClientManager.getInstance().getClient();
    /**
     * True only after retryLogin; it raises the connect retry count from 3 to 4 and is passed on
     * to onConnectSuccess.
     */
    private boolean retrying;
    private static final String TAG = "ConnectSigMesh";
    private BleConnectStatusListener connectStatusListener;
    /**
     * Bound to the main looper, so the delayed retry steps run on the main thread; stopLogin
     * clears all of its pending posts.
     */
    private Handler mainHandler;

    public SigMeshConnector(ActivatorListener callback) {
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null or blank MAC is skipped; the link is closed before the client's cache for that
     * address is refreshed.
     */
    private void disconnectAndRefreshCache(String mac) {
        if (TextUtils.isEmpty(mac))
            return;
        bluetoothClient.disconnect(mac);
        bluetoothClient.refreshCache(mac);
    }

    private void connectDevice() {
        connected = false;
        // A new listener is built on every call; retryLogin unregisters the previous one before it
        // reconnects.
        connectStatusListener=new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int status) {
                L.d(TAG,"onConnectStatusChanged: "+mac+" status: "+status);
                // 16: link established
                if (status == 16) {
                    L.i(TAG,"connect onSuccess");
                    if (!connected) {
                        callback.onConnectStatus(deviceBean, "20018");
                        callback.onConnectSuccess(deviceBean, retrying);
                    }
                    connected = true;
                } else {
                    // A non-16 status before any success is ignored, so only a drop after a
                    // success is a failure; resetting connected lets a later 16 report success
                    // again.
                    if (!connected) {
                        return;
                    }
                    L.d(TAG,"unknow error connect break off");
                    callback.onFail(deviceBean, "210035", "connect break off");
                    connected = false;
                }
            }
        };
        // For example, a first login retries 3 times and a retry 4 times, and each attempt times
        // out after 4000 ms.
        int tryCount = 3;
        if (retrying)
            tryCount = 4;
        bluetoothClient.registerConnectStatusListener(deviceBean.getMacAdress(), connectStatusListener);
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(tryCount)
                .setConnectTimeout(4000)
                .setServiceDiscoverRetry(2)
                .setServiceDiscoverTimeout(5000)
                .build();
        // This lookup upper-cases the MAC, while registration and connect use the MAC as stored.
        int status = BleClientManager.getInstance().getClient().getConnectStatus(deviceBean.getMacAdress().toUpperCase());
        // 2: device is already connected, only report it
        if (status == 2) {
            L.i(TAG,"already connect success just notify");
            if (!connected) {
                callback.onConnectStatus(deviceBean, "20018");
                callback.onConnectSuccess(deviceBean, retrying);
            }
            connected = true;
            return;
        }
        bluetoothClient.connect(deviceBean.getMacAdress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(TAG,"connect response: "+code);
                // A failed connect unregisters the listener, so later status changes for this
                // attempt are not reported. On success, only the services are passed on here; the
                // status listener sets connected.
                if (code != 0) {
                    callback.onFail(deviceBean, "20019", "connect fail " + code);
                    unregisterConnectListener();
                } else {
                    L.d(TAG,"service size: "+data.getServices().size());
                    callback.onServicesFound(data.getServices());
                }
            }
        });
    }

    public void refreshCache() {
        if (deviceBean == null)
            return;
        L.d(TAG,"doRefreshCache");
        bluetoothClient.refreshCache(deviceBean.getMacAdress());
    }

    /**
     * Resetting retrying gives a fresh login 3 retries; a null device reports failure 20019
     * without touching BLE.
     */
    public void startLogin(SearchDeviceBean searchDeviceBean) {
        this.deviceBean = searchDeviceBean;
        retrying = false;
        if (null == this.deviceBean) {
            L.d(TAG,"searchDeviceBean is null");
            callback.onFail(null, "20019", "searchDeviceBean is null");
            return;
        }
        connectDevice();
    }

    public void setCallback(ActivatorListener callback) {
        this.callback = callback;
    }

    /**
     * Without a stored device this returns without any callback; a null callback drops the result.
     */
    public void discoverServices(final ActionCallbacks.Callback callback) {
        if (deviceBean == null)
            return;
        L.d(TAG, "doDiscoveryServices");
        bluetoothClient.discoveryServices(deviceBean.getMacAdress(), new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (callback != null) {
                    if (code != 0) {
                        L.d(TAG, "discoveryServices fail");
                        callback.onFailure(String.valueOf(code), "discoveryServices fail");
                    } else {
                        L.d(TAG, "discoveryServices success");
                        callback.onSuccess();
                    }
                }
            }
        });
    }

    public void retryLogin() {
        if (null == deviceBean) {
            L.d(TAG,"searchDeviceBean is null");
            callback.onFail(null, "20019", "searchDeviceBean is null");
            return;
        }
        // The order is: unregister the old listener, refresh the cache, disconnect after 500 ms,
        // connect after 3000 ms. This leaves 2500 ms between the disconnect and the new connect.
        retrying = true;
        connected = false;
        unregisterConnectListener();
        bluetoothClient.refreshCache(deviceBean.getMacAdress());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothClient.disconnect(deviceBean.getMacAdress());
            }
        }, 500);
        mainHandler.postDelayed(new  Runnable() {
            @Override
            public void run() {
                connectDevice();
            }
        }, 3000);
    }

    public void stopLogin() {
        L.i(TAG,"stopLogin");
        // A null token removes every pending post, including a disconnect or connect scheduled by
        // retryLogin, so a stopped login does not reconnect.
        mainHandler.removeCallbacksAndMessages(null);
        connected = false;
        if (deviceBean != null) {
            L.i(TAG,"stopLogin mac: "+deviceBean.getMacAdress());
            unregisterConnectListener();
            disconnectAndRefreshCache(deviceBean.getMacAdress());
        }
    }

    public void unregisterConnectListener() {
        // Before the first connectDevice call the listener is null, so nothing is unregistered.
        if (deviceBean != null && connectStatusListener != null) {
            bluetoothClient.unregisterConnectStatusListener(deviceBean.getMacAdress(), connectStatusListener);
        }
    }

    public void onDestroy() {
        L.i(TAG,"onDestroy");
        stopLogin();
    }

    /**
     * Returns the flag kept by this class and does not query the client for the live link state.
     */
    public boolean isConnected() {
        return connected;
    }
}
