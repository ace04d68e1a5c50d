// Missing from the first commit; written from its callers (WifiGroupRepository): the cache of what
// the cloud answered about devices and groups. loadGroup asks the cloud for the group again and
// keeps the answer.
package com.tuya.smart.common;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceRespCache {
    private static final DeviceRespCache INSTANCE = new DeviceRespCache();

    private final GroupRequestApi groupApi = new GroupRequestApi();
    private final Map<Long, GroupBean> groups = Collections.synchronizedMap(new HashMap<Long, GroupBean>());

    public static DeviceRespCache getInstance() {
        return INSTANCE;
    }

    public void loadGroup(final long groupId, final ITuyaDataCallback<GroupBean> callback) {
        groupApi.getGroup(groupId, new Business.ResultListener<GroupBean>() {
            @Override
            public void onFailure(BusinessResponse response, GroupBean result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, GroupBean result, String apiName) {
                groups.put(groupId, result);
                callback.onSuccess(result);
            }
        });
    }
}
