// Stand-in for the Tuya SDK's ITuyaWifiGroup (groups of Wi-Fi devices in a home; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public interface ITuyaWifiGroup {
    void createWifiGroup(long homeId, String name, List<String> devIds, ITuyaResultCallback<Long> resultCallback);

    void queryWifiGroupDeviceList(long homeId, String gwId, long groupId, ITuyaResultCallback<List<GroupDeviceBean>> resultCallback);

    void saveDevicesToWifiGroup(long homeId, List<String> devIds, long groupId, ITuyaResultCallback<Boolean> resultCallback);
}
