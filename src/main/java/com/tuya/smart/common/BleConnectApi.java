// Missing from the first commit; written from its caller ConnectManager (which keeps one per device
// uuid): a BLE device controller as the connection manager drives it.
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Map;

public interface BleConnectApi {
    int getDeviceType();

    void setConfigListener(ConfigListener listener);

    void connect(boolean isDirectly, boolean isForce, String address, int deviceType, String localKey, String devId,
                 String uuid, String productId, String deviceName, Map<String, Object> params);

    void start();

    boolean isConnected();

    boolean isConfiguring();

    String getDevId();

    String getTag();

    long getLastActiveTime();

    BLEDpResponseBean getDpResponse();

    void disconnect();

    void uploadCachedDps();

    void stopConfig();

    int readRssi(BleRssiListener listener);

    void startDataChannel(DataChannelListener listener);

    void stopDataChannel();

    void startUpgrade(String fileData, int type, String address, OnBleUpgradeListener listener);

    void addDataListener(BleDpListener listener);

    void removeDataListener(BleDpListener listener);

    void unbind(IResultCallback callback);

    void reset(IResultCallback callback);

    void publishDps(String virtualDevId, String dps, IResultCallback callback);
}
