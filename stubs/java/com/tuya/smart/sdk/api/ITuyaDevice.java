/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): a handle on one cloud device. */
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    void publishDps(String dps, IResultCallback callback);
    void registerDevListener(IDevListener listener);
    void unRegisterDevListener();

    // The calls below are the ones com.tuya.smart.common's BLE devices pass on; the stand-in cloud does
    // not serve them: callbacks are answered as an unknown API, listeners are never called.
    String NOT_SERVED = "API_NOT_FOUND";

    /**
     * The mode is ignored here and the dps take the two-argument path, unlike the Tuya SDK, where
     * the mode chooses the channel (local network, cloud or automatic).
     */
    default void publishDps(String dps, com.tuya.smart.sdk.enums.TYDevicePublishModeEnum mode, IResultCallback callback) {
        publishDps(dps, callback);
    }

    default void onDestroy() {
        unRegisterDevListener();
    }

    default void getDataPointStat(com.tuya.smart.android.device.enums.DataPointTypeEnum type, long offset, int limit, String lastRowKey,
                                  com.tuya.smart.android.device.api.IGetDataPointStatCallback callback) {
        callback.onError(NOT_SERVED, "getDataPointStat");
    }

    default void getDeviceProperty(com.tuya.smart.android.device.api.IPropertyCallback<java.util.Map> callback) {
        callback.onError(NOT_SERVED, "getDeviceProperty");
    }

    default void getDp(String dpId, IResultCallback callback) {
        callback.onError(NOT_SERVED, "getDp");
    }

    default void getDpList(java.util.List<String> dpIds, IResultCallback callback) {
        callback.onError(NOT_SERVED, "getDpList");
    }

    default void getInitiativeQueryDpsInfoWithDpsArray(java.util.List<Integer> dpIds, IResultCallback callback) {
        callback.onError(NOT_SERVED, "getInitiativeQueryDpsInfoWithDpsArray");
    }

    default void publishCommands(java.util.Map<String, Object> commands, IResultCallback callback) {
        callback.onError(NOT_SERVED, "publishCommands");
    }

    default void queryData(String dpIds, IResultCallback callback) {
        callback.onError(NOT_SERVED, "queryData");
    }

    default void registerDeviceListener(IDeviceListener listener) {
    }

    default void registerUpgradeStatusListener(com.tuya.smart.home.sdk.callback.ITuyaDeviceUpgradeStatusCallback listener) {
    }

    default void registerWarnMessageListener(com.tuya.smart.home.sdk.api.IWarningMsgListener listener) {
    }

    default void removeDevice(IResultCallback callback) {
        callback.onError(NOT_SERVED, "removeDevice");
    }

    default void renameDevice(String name, IResultCallback callback) {
        callback.onError(NOT_SERVED, "renameDevice");
    }

    default void requestWifiSignal(WifiSignalListener listener) {
        listener.onError(NOT_SERVED, "requestWifiSignal");
    }

    default void resetFactory(IResultCallback callback) {
        callback.onError(NOT_SERVED, "resetFactory");
    }

    default void saveDeviceProperty(String key, String value, IResultCallback callback) {
        callback.onError(NOT_SERVED, "saveDeviceProperty");
    }

    default void updateIcon(java.io.File file, IResultCallback callback) {
        callback.onError(NOT_SERVED, "updateIcon");
    }
}
