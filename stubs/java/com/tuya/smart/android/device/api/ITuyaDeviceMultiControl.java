// Stand-in for the Tuya SDK's ITuyaDeviceMultiControl (multi-control links between device data
// points; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.device.api;

import com.tuya.smart.android.device.bean.DeviceDpInfoBean;
import com.tuya.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.tuya.smart.android.device.bean.MultiControlBean;
import com.tuya.smart.android.device.bean.MultiControlDevInfoBean;
import com.tuya.smart.android.device.bean.MultiControlLinkBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;

public interface ITuyaDeviceMultiControl {
    void disableMultiControl(long relationId, ITuyaResultCallback<Boolean> callback);

    void enableMultiControl(long relationId, ITuyaResultCallback<Boolean> callback);

    void getDeviceDpInfoList(String devId, ITuyaDataCallback<ArrayList<DeviceDpInfoBean>> callback);

    void getDeviceDpLinkRelation(String devId, ITuyaDataCallback<DeviceMultiControlRelationBean> callback);

    void getMultiControlDeviceList(long homeId, ITuyaDataCallback<ArrayList<MultiControlDevInfoBean>> callback);

    void queryLinkInfoByDp(String devId, String dpId, ITuyaDataCallback<MultiControlLinkBean> callback);

    void saveDeviceMultiControl(long relationId, MultiControlBean bean, ITuyaResultCallback<MultiControlBean> callback);

    void saveDeviceMultiControl(long relationId, String jsonString, ITuyaResultCallback<MultiControlBean> callback);
}
