/*
 * Implements the multi-control device API by forwarding each call to one shared
 * MultiControlBusiness object and turning its listener results into the caller's callback.
 * Failures pass on the response's error code and message, and successes pass on the parsed result
 * unchanged. Calls keyed by device id first find the owning home through the optional HomeService
 * from ServiceLocator. They answer at once with an error when that service is absent or the device
 * has no home, so no request is sent.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.device.api.ITuyaDeviceMultiControl;
import com.tuya.smart.android.device.bean.DeviceDpInfoBean;
import com.tuya.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.tuya.smart.android.device.bean.MultiControlBean;
import com.tuya.smart.android.device.bean.MultiControlDevInfoBean;
import com.tuya.smart.android.device.bean.MultiControlLinkBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;

public class DeviceMultiControlImpl implements ITuyaDeviceMultiControl {

    /**
     * Every request in this class uses this one instance, so destroy() hands teardown of all of
     * them to it.
     */
    private MultiControlBusiness business = new MultiControlBusiness();

    /**
     * Returns -1 when no HomeService is registered, and otherwise whatever home id the home data
     * manager maps the device to. Callers treat 0 from that lookup as a device that belongs to no
     * known home. For example, a missing service gives -1, and the caller reports home module not
     * exist.
     */
    private long getHomeId(String devId) {
        long homeId = -1;
        HomeService homeService = ServiceLocator.getService(HomeService.class);
        if (homeService == null) {
            return homeId;
        }
        return homeService.getDataManager().getHomeIdByDevId(devId);
    }

    public void destroy() {
        business.onDestroy();
    }

    @Override
    public void disableMultiControl(long relationId, final ITuyaResultCallback<Boolean> resultCallback) {
        // A null resultCallback is accepted here, and the server result is then dropped. On
        // failure only the response's error code and message reach the caller, and the Boolean
        // payload is ignored.
        business.disableMultiControl(relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void enableMultiControl(long relationId, final ITuyaResultCallback<Boolean> resultCallback) {
        // Uses the same callback mapping as disableMultiControl, but sends the enable request for
        // the given relation id.
        business.enableMultiControl(relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void getDeviceDpInfoList(String devId, final ITuyaDataCallback<ArrayList<DeviceDpInfoBean>> resultCallback) {
        // Looks the home up inline rather than through getHomeId, and ends in the same two early
        // errors with an empty error code. These errors are delivered on the calling thread before
        // any request is made.
        HomeService homeService = ServiceLocator.getService(HomeService.class);
        if (homeService == null) {
            resultCallback.onError("", "home module not exist");
            return;
        }
        long homeId  = homeService.getDataManager().getHomeIdByDevId(devId);
        // A home id of 0 stops here, so no request is made for a device outside every home.
        if (homeId == 0) {
            resultCallback.onError("", "The device not belongs this home or it has been removed");
            return;
        }
        // Both the home id and the device id are sent, and the list is handed to the caller
        // exactly as the business layer returns it.
        business.getDeviceDpInfoList(homeId, devId, new Business.ResultListener<ArrayList<DeviceDpInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<DeviceDpInfoBean> list, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<DeviceDpInfoBean> list, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(list);
                }
            }
        });
    }

    @Override
    public void getDeviceDpLinkRelation(String devId,
                                        final ITuyaDataCallback<DeviceMultiControlRelationBean> resultCallback) {
        // -1 means the home module is missing and 0 means the device has no home, which matches
        // the checks in getDeviceDpInfoList.
        long homeId = getHomeId(devId);
        if (homeId == -1) {
            resultCallback.onError("", "home module not exist");
            return;
        }
        if (homeId == 0) {
            resultCallback.onError("", "The device not belongs this home or it has been removed");
            return;
        }
        // The relation bean from the business layer goes straight to onSuccess, with no reshaping.
        business.getDeviceDpLinkRelation(homeId, devId, new Business.ResultListener<DeviceMultiControlRelationBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, DeviceMultiControlRelationBean list, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, DeviceMultiControlRelationBean bean, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(bean);
                }
            }
        });

    }

    @Override
    public void getMultiControlDeviceList(long homeId,
                                          final ITuyaDataCallback<ArrayList<MultiControlDevInfoBean>> resultCallback) {
        // The home id comes straight from the caller, so nothing is checked locally. An unusable
        // id can only surface through the request's onFailure path.
        business.getMultiControlDeviceList(homeId, new Business.ResultListener<ArrayList<MultiControlDevInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<MultiControlDevInfoBean> list, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<MultiControlDevInfoBean> list, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(list);
                }
            }
        });
    }

    @Override
    public void queryLinkInfoByDp(String devId, String dpId, final ITuyaDataCallback<MultiControlLinkBean> resultCallback) {
        // Resolves the home the same way as getDeviceDpLinkRelation, with the same two early
        // errors.
        long homeId = getHomeId(devId);
        if (homeId == -1) {
            resultCallback.onError("", "home module not exist");
            return;
        }
        if (homeId == 0) {
            resultCallback.onError("", "The device not belongs this home or it has been removed");
            return;
        }
        // dpId is forwarded as given, together with the resolved home id and the device id.
        business.queryLinkInfoByDp(homeId, devId, dpId, new Business.ResultListener<MultiControlLinkBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlLinkBean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlLinkBean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void saveDeviceMultiControl(long relationId,
                                       MultiControlBean bean,
                                       final ITuyaResultCallback<MultiControlBean> resultCallback) {
        // The bean is serialized with fastjson and sent through the same business call as the
        // string overload. Both overloads therefore reach the request in the same form and map
        // results the same way.
        business.saveDeviceMultiControl(relationId, JSON.toJSONString(bean), new Business.ResultListener<MultiControlBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void saveDeviceMultiControl(long relationId,
                                       String jsonString,
                                       final ITuyaResultCallback<MultiControlBean> resultCallback) {
        // jsonString is passed through untouched and is neither parsed nor checked here.
        business.saveDeviceMultiControl(relationId, jsonString, new Business.ResultListener<MultiControlBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(bizResult);
                }
            }
        });
    }
}
