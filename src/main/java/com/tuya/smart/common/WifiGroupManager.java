/*
 * Implements the Wi-Fi group operations by passing each call, with its arguments unchanged, to a
 * WifiGroupRepository that each instance creates for itself; results and errors reach the caller
 * only through the supplied callback.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaWifiGroup;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public class WifiGroupManager implements ITuyaWifiGroup {

    private WifiGroupRepository repository;
    /**
     * Set only by the second constructor; the group methods use their own homeId argument rather
     * than this field.
     */
    private long homeId;

    public WifiGroupManager() {
        repository = new WifiGroupRepository();
    }

    public WifiGroupManager(long homeId) {
        this.homeId = homeId;
        repository = new WifiGroupRepository();
    }

    @Override
    public void createWifiGroup(long homeId, String name, List<String> devIds, ITuyaResultCallback<Long> resultCallback) {
        repository.createGroup(homeId, name, devIds, resultCallback);
    }

    @Override
    public void queryWifiGroupDeviceList(long homeId, String gwId, long groupId, ITuyaResultCallback<List<GroupDeviceBean>> resultCallback) {
        repository.queryGroupDevices(homeId, gwId, groupId, resultCallback);
    }

    @Override
    public void saveDevicesToWifiGroup(long homeId, List<String> devIds, long groupId, ITuyaResultCallback<Boolean> resultCallback) {
        repository.saveDevicesToGroup(homeId, devIds, groupId, resultCallback);
    }
}
