// Missing from the first commit; written from its callers (WifiGroupRepository,
// StandardDataConverter): the cache of what the cloud answered about devices and groups. loadGroup
// asks the cloud for the group again and keeps the answer; a device's answer is read from the
// device cache (ModuleBusiness), and its product goes to ProductCache.
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Eager singleton, so loaded groups are shared by every getInstance caller.
 */
public class DeviceRespCache {
    private static final DeviceRespCache INSTANCE = new DeviceRespCache();

    private final GroupRequestApi groupApi = new GroupRequestApi();
    /**
     * Wrapped with Collections.synchronizedMap, so single put and get calls from concurrent
     * loadGroup results need no outer lock.
     */
    private final Map<Long, GroupBean> groups = Collections.synchronizedMap(new HashMap<Long, GroupBean>());

    public static DeviceRespCache getInstance() {
        return INSTANCE;
    }

    /**
     * Each call asks the cloud again; nothing cached is returned first. On failure the callback
     * gets the response's code and message, and the map keeps its old entry.
     */
    public void loadGroup(final long groupId, final ITuyaDataCallback<GroupBean> callback) {
        groupApi.getGroup(groupId, new Business.ResultListener<GroupBean>() {
            @Override
            public void onFailure(BusinessResponse response, GroupBean result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, GroupBean result, String apiName) {
                // Stored under the requested groupId, not an id read from the result, then handed
                // to the caller.
                groups.put(groupId, result);
                callback.onSuccess(result);
            }
        });
    }

    /** The cloud's description of the device, or null when the device is unknown. */
    public DeviceRespBean getDeviceRespBean(String devId) {
        // Built fresh on each call from the device cache, holding only the product id.
        DeviceBean device = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (device == null) {
            return null;
        }
        DeviceRespBean respBean = new DeviceRespBean();
        respBean.setProductId(device.productId);
        // Fills ProductCache as a side effect. FunctionStrategyFactory.getStrategy relies on this,
        // since it calls this method before reading the product from ProductCache.
        ProductCache.getInstance().putProductBean(device.productId, device.getProductBean());
        return respBean;
    }

    /** The device's data-point schemas by dp code; empty when the device is unknown. */
    public Map<String, SchemaBean> getDpCodeSchemaMap(String devId) {
        // A new map per call; if two schemas share a code, the one iterated last wins.
        Map<String, SchemaBean> byCode = new HashMap<>();
        DeviceBean device = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (device != null) {
            for (SchemaBean schema : device.getSchemaMap().values()) {
                byCode.put(schema.getCode(), schema);
            }
        }
        return byCode;
    }
}
