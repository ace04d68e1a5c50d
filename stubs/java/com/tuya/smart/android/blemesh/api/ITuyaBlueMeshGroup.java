// Stand-in for the Tuya mesh SDK's ITuyaBlueMeshGroup (one mesh device group; not served by any
// registry); the members the in-repo com.tuya files implement or call.
package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.List;
import java.util.Map;

public interface ITuyaBlueMeshGroup {
    void addDevice(String devId, IResultCallback callback);

    void removeDevice(String devId, IResultCallback callback);

    void updateDeviceList(List<String> devIds, IResultCallback callback);

    void queryDeviceInGroupByLocal(ILocalQueryGroupDevCallback callback);

    void dismissGroup(IResultCallback callback);

    void queryGroupStatus(IResultCallback callback);

    void renameGroup(String name, IResultCallback callback);

    void onDestroy();

    void registerGroupListener(IGroupListener listener);

    void unRegisterGroupListener();

    void publishDps(String dps, IResultCallback callback);

    void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback);

    void publishDpCodes(Map<String, Object> map, IResultCallback callback);
}
