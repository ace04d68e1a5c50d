// Missing from the first commit; written from its implementer HardwareManager (getInstance returns
// it, and onLanEvent calls getDevice through it): the SDK's API for devices on the LAN.
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.List;

public interface HardwareManagerApi {

    /**
     * start and stop take no part in the cache. The cache has its own initCache and destroyCache
     * pair, and release takes the Context again.
     */
    void start(Context context);

    void stop();

    void release(Context context);

    void initCache(Context context);

    void destroyCache(Context context);

    void cacheDevice(HgwBean hgwBean);

    /**
     * Same as cacheDevice, but the local key is supplied separately instead of being read from the
     * bean.
     */
    void cacheDeviceWithKey(HgwBean hgwBean, String localKey);

    void updateDevice(String devId, HgwBean hgwBean);

    void removeDevice(String devId);

    /**
     * removeDevice and removeDeviceCache both take only a device id. Callers pick one of them, or
     * both, depending on whether the cached entry should go as well.
     */
    void removeDeviceCache(String devId);

    void disconnectDevice(String devId);

    HgwBean getDevice(String devId);

    List<HgwBean> getCachedDevices();

    /**
     * The DP, update and raw-data listeners have only a setter. Status and find listeners come in
     * add/remove pairs, so a caller must remove each one it added.
     */
    void setDpResponseListener(DpResponseListener listener);

    void setDeviceUpdateListener(DeviceUpdateListener listener);

    void setRawDataListener(RawDataListener listener);

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    void addFindListener(FindListener listener);

    void removeFindListener(FindListener listener);

    void sendLocalControl(LocalControlRequest request, IResultCallback resultCallback);

    /**
     * sendLocalControl is the call to use instead. Its LocalControlRequest carries a sequence,
     * timeout and retry count as well as the same values.
     */
    @Deprecated
    void sendNormalControl(NormalControlRequest request, IResultCallback resultCallback);

    /**
     * Sends bytes that are already encoded under a command code. The body that LocalRequestBuilder
     * produces travels this way.
     */
    void sendLocalRaw(String devId, int commandCode, byte[] data, IResultCallback resultCallback);
}
