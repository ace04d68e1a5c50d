/*
 * Sends Wi-Fi group requests through one GroupRequestApi and turns each server reply into a result
 * for the caller's callback. A device query maps the returned records to GroupDeviceBean objects.
 * Creating a group, and saving devices to one, also write the membership into the group and home
 * caches, then refresh devices, then report success. Saving first reloads the group through
 * DeviceRespCache, so the caller hears success only after that second load ends. destroy passes
 * onDestroy to the shared API object.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.IHomeCacheManager;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.ArrayList;
import java.util.List;

public class WifiGroupRepository {

    /**
     * Shared by every request this repository makes; destroy tears it down.
     */
    private GroupRequestApi groupApi;

    public WifiGroupRepository() {
        groupApi = new GroupRequestApi();
    }

    public void destroy() {
        groupApi.onDestroy();
    }

    public void queryGroupDevices(long homeId, String gwId, long groupId, final ITuyaResultCallback<List<GroupDeviceBean>> resultCallback) {
        groupApi.queryGroupDevices(homeId, gwId, groupId, new Business.ResultListener<ArrayList<GroupDeviceRespBean>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<GroupDeviceRespBean> devRespBeans, String errorMsg) {
                handleError(businessResponse, devRespBeans, errorMsg);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<GroupDeviceRespBean> devRespBeans, String errorMsg) {
                handleSuccess(businessResponse, devRespBeans, errorMsg);
            }

            private void handleError(BusinessResponse businessResponse, ArrayList<GroupDeviceRespBean> devRespBeans, String errorMsg) {
                // Reports the error code and message held in the response object, not the separate
                // errorMsg argument.
                resultCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse businessResponse,
                                       ArrayList<GroupDeviceRespBean> devRespBeans, String errorMsg) {
                // When the body is null nothing is reported at all; an empty body reports an empty
                // list.
                if (resultCallback != null && devRespBeans != null) {
                    List<GroupDeviceBean> deviceBeanList = new ArrayList<>();
                    for (GroupDeviceRespBean deviceRespBean: devRespBeans) {
                        GroupDeviceBean deviceBean = GroupDeviceConverter.convert(deviceRespBean);
                        // Records the converter returns as null are dropped, so the result can be
                        // shorter than the reply: three records with one unconvertible give two
                        // beans.
                        if (deviceBean != null) {
                            deviceBeanList.add(deviceBean);
                        }
                    }
                    resultCallback.onSuccess(deviceBeanList);
                }
            }
        });
    }

    public void createGroup(final long homeId, String name, final List<String> devIds, final ITuyaResultCallback<Long> resultCallback) {
        groupApi.createGroup(homeId, name, devIds, new Business.ResultListener<GroupRespBean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, GroupRespBean groupRespBean, String s) {
                handleError(bizResponse, groupRespBean, s);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, GroupRespBean groupRespBean, String s) {
                handleSuccess(bizResponse, groupRespBean, s);
            }

            private void handleError(BusinessResponse bizResponse, GroupRespBean groupRespBean, String s) {
                resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse bizResponse, GroupRespBean groupRespBean, String s) {
                if (groupRespBean != null) {
                    // Stamps the record with the response's time value before it enters the group
                    // cache.
                    groupRespBean.setResptime(bizResponse.getT());
                    // 添加到缓存
                    GroupCacheManager.getInstance().updateGroup(groupRespBean);
                    HomeService homeService = ServiceLocator.getService(HomeService.class);
                    // Without a registered HomeService only the group cache is updated, and the
                    // home's group and device links are skipped.
                    if (homeService != null) {
                        homeService.getCacheManager().addGroupToHome(homeId, groupRespBean.getId());
                        homeService.getCacheManager().updateDeviceList(groupRespBean.getId(), devIds);
                        // Each device is linked to the new group one at a time, after
                        // updateDeviceList has received the full list.
                        for (String devId : devIds) {
                            homeService.getCacheManager().addDevToGroup(groupRespBean.getId(), devId);
                        }
                    }
                    // Called only after the caches hold the new group and its devices.
                    DeviceCacheRefresher.refresh();
                    if (resultCallback != null) {
                        resultCallback.onSuccess(groupRespBean.getId());
                    }
                }
            }
        });
    }

    public void saveDevicesToGroup(long homeId, final List<String> devIds, final long groupId, final ITuyaResultCallback resultCallback) {
        groupApi.saveDevicesToGroup(homeId, devIds, groupId, new Business.ResultListener<Boolean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean aBoolean, String s) {
                handleError(bizResponse, aBoolean, s);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean aBoolean, String s) {
                handleSuccess(bizResponse, aBoolean, s);
            }

            private void handleError(BusinessResponse bizResponse, Boolean aBoolean, String s) {
                resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            private void handleSuccess(final BusinessResponse bizResponse, final Boolean aBoolean, String s) {
                // The server's reply is not passed on yet; the group is reloaded first, and a
                // failure of that load reaches the caller as an error even though the server
                // accepted the save.
                DeviceRespCache.getInstance().loadGroup(groupId, new ITuyaDataCallback<GroupBean>() {
                    @Override
                    public void onSuccess(GroupBean result) {
                        handleGroupSaved(result);
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        resultCallback.onError(errorCode, errorMessage);
                    }

                    private void handleGroupSaved(GroupBean groupBean) {
                        // 更新缓存并通知设备列表更新
                        HomeService homeService = ServiceLocator.getService(HomeService.class);
                        if (homeService != null) {
                            IHomeCacheManager cacheManager = homeService.getCacheManager();
                            // Same order as createGroup, with the device list first and then one
                            // addDevToGroup per id, but with no addGroupToHome call.
                            cacheManager.updateDeviceList(groupId, devIds);
                            for (String devId : devIds) {
                                homeService.getCacheManager().addDevToGroup(groupId, devId);
                            }
                        }
                        DeviceCacheRefresher.refresh();
                        // Reports the Boolean from the save response; the reloaded GroupBean is
                        // not passed on.
                        resultCallback.onSuccess(aBoolean);
                    }
                });
            }
        });
    }
}
