/*
 * Exposes multi-control operations through one lazily created shared instance that forwards every
 * call unchanged to a single DeviceMultiControlImpl delegate built in the private constructor.
 * Callers get the object from getInstance, then use home-level enable and disable, device
 * datapoint and link queries, and saves. Results arrive only through the supplied callbacks, since
 * every method returns void. release destroys the delegate but does not clear the instance, so
 * later getInstance calls return the same object still holding that delegate.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.device.api.ITuyaDeviceMultiControl;
import com.tuya.smart.android.device.bean.DeviceDpInfoBean;
import com.tuya.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.tuya.smart.android.device.bean.MultiControlBean;
import com.tuya.smart.android.device.bean.MultiControlDevInfoBean;
import com.tuya.smart.android.device.bean.MultiControlLinkBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;

public class DeviceMultiControlManager implements ITuyaDeviceMultiControl {

    /**
     * Volatile lets threads that skip the lock still see a fully constructed object once the
     * reference is set.
     */
    private static volatile DeviceMultiControlManager instance;
    private DeviceMultiControlImpl delegate;

    private DeviceMultiControlManager() {
        delegate = new DeviceMultiControlImpl();
    }

    public static DeviceMultiControlManager getInstance(){
        // The unlocked check keeps the lock off the path after the first creation.
        if (instance == null){
            synchronized (DeviceMultiControlManager.class){
                // Checked again under the lock because two threads can both pass the outer check;
                // only the first one to lock creates the object.
                if (instance == null){
                    instance = new DeviceMultiControlManager();
                }
            }
        }
        return instance;
    }

    /**
     * Acts on the delegate only; the singleton keeps pointing at the same manager and delegate
     * afterwards.
     */
    public void release(){
        delegate.destroy();
    }

    @Override
    public void disableMultiControl(long homeId, ITuyaResultCallback<Boolean> iTuyaResultCallback) {
        delegate.disableMultiControl(homeId, iTuyaResultCallback);
    }

    @Override
    public void enableMultiControl(long homeId, ITuyaResultCallback<Boolean> iTuyaResultCallback) {
        delegate.enableMultiControl(homeId, iTuyaResultCallback);
    }

    @Override
    public void getDeviceDpInfoList(String devId, ITuyaDataCallback<ArrayList<DeviceDpInfoBean>> iTuyaDataCallback) {
        delegate.getDeviceDpInfoList(devId, iTuyaDataCallback);
    }

    @Override
    public void getDeviceDpLinkRelation(String devId, ITuyaDataCallback<DeviceMultiControlRelationBean> iTuyaDataCallback) {
        delegate.getDeviceDpLinkRelation(devId, iTuyaDataCallback);
    }

    @Override
    public void getMultiControlDeviceList(long homeId, ITuyaDataCallback<ArrayList<MultiControlDevInfoBean>> iTuyaDataCallback) {
        delegate.getMultiControlDeviceList(homeId, iTuyaDataCallback);
    }

    @Override
    public void queryLinkInfoByDp(String devId, String dpId, ITuyaDataCallback<MultiControlLinkBean> iTuyaDataCallback) {
        delegate.queryLinkInfoByDp(devId, dpId, iTuyaDataCallback);
    }

    /**
     * Both save overloads report the saved configuration as a MultiControlBean; this one takes a
     * bean, the next takes a string value.
     */
    @Override
    public void saveDeviceMultiControl(long homeId,MultiControlBean multiControlBean, ITuyaResultCallback<MultiControlBean> iTuyaResultCallback) {
        delegate.saveDeviceMultiControl(homeId,multiControlBean, iTuyaResultCallback);
    }

    @Override
    public void saveDeviceMultiControl(long homeId,String mucValue, ITuyaResultCallback<MultiControlBean> iTuyaResultCallback) {
        delegate.saveDeviceMultiControl(homeId,mucValue, iTuyaResultCallback);
    }

}
