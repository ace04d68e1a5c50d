// Missing from the first commit; written from its caller (DeviceMultiControlImpl): the
// multi-control API calls, sent through the cloud stand-in behind Business. The API names are the
// stand-in's own (each method's name in lower-case dotted form), not the vendor's.
package com.tuya.smart.common;

import com.tuya.smart.android.device.bean.DeviceDpInfoBean;
import com.tuya.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.tuya.smart.android.device.bean.MultiControlBean;
import com.tuya.smart.android.device.bean.MultiControlDevInfoBean;
import com.tuya.smart.android.device.bean.MultiControlLinkBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;

import java.util.ArrayList;

public class MultiControlBusiness extends Business {

    /**
     * Every call in this class starts here. It sets API version 1.0 and marks the request as
     * needing a signed-in session.
     */
    private static TuyaApiParams params(String apiName) {
        TuyaApiParams params = new TuyaApiParams(apiName, "1.0");
        params.setSessionRequire(true);
        return params;
    }

    /**
     * Used by calls that target one device in one home. The home id goes in as gid and the device
     * id as devId in the post data.
     */
    private static TuyaApiParams params(String apiName, long homeId, String devId) {
        TuyaApiParams params = params(apiName);
        params.setGid(homeId);
        params.putPostData("devId", devId);
        return params;
    }

    /**
     * Enabling and disabling take only the relation id, with no home or device, so they use the
     * one-argument helper.
     */
    public void disableMultiControl(long relationId, ResultListener<Boolean> listener) {
        TuyaApiParams params = params("disable.multi.control");
        params.putPostData("relationId", relationId);
        asyncRequest(params, Boolean.class, listener);
    }

    public void enableMultiControl(long relationId, ResultListener<Boolean> listener) {
        TuyaApiParams params = params("enable.multi.control");
        params.putPostData("relationId", relationId);
        asyncRequest(params, Boolean.class, listener);
    }

    public void getDeviceDpInfoList(long homeId, String devId, ResultListener<ArrayList<DeviceDpInfoBean>> listener) {
        // asyncArrayList parses the response as an array, so the listener receives an ArrayList of
        // DeviceDpInfoBean.
        asyncArrayList(params("get.device.dp.info.list", homeId, devId), DeviceDpInfoBean.class, listener);
    }

    public void getDeviceDpLinkRelation(long homeId, String devId, ResultListener<DeviceMultiControlRelationBean> listener) {
        // asyncRequest parses the response as a single object of the class given.
        asyncRequest(params("get.device.dp.link.relation", homeId, devId), DeviceMultiControlRelationBean.class, listener);
    }

    /**
     * Needs a home but no device, so it sets gid itself instead of using the three-argument
     * helper, which would also post a devId.
     */
    public void getMultiControlDeviceList(long homeId, ResultListener<ArrayList<MultiControlDevInfoBean>> listener) {
        TuyaApiParams params = params("get.multi.control.device.list");
        params.setGid(homeId);
        asyncArrayList(params, MultiControlDevInfoBean.class, listener);
    }

    /**
     * Adds the data point id on top of the home and device, narrowing the lookup to the links of
     * that one data point.
     */
    public void queryLinkInfoByDp(long homeId, String devId, String dpId, ResultListener<MultiControlLinkBean> listener) {
        TuyaApiParams params = params("query.link.info.by.dp", homeId, devId);
        params.putPostData("dpId", dpId);
        asyncRequest(params, MultiControlLinkBean.class, listener);
    }

    /**
     * The relation is sent as a JSON string that the caller has already built. It is posted as
     * given, without any check or re-encoding.
     */
    public void saveDeviceMultiControl(long relationId, String jsonString, ResultListener<MultiControlBean> listener) {
        TuyaApiParams params = params("save.device.multi.control");
        params.putPostData("relationId", relationId);
        params.putPostData("multiControl", jsonString);
        asyncRequest(params, MultiControlBean.class, listener);
    }
}
