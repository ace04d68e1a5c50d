// Missing from the first commit; written from its callers (WifiGroupRepository, DeviceRespCache):
// the Wi-Fi group API calls, sent through the cloud stand-in behind Business. The API names are the
// stand-in's own (each method's name in lower-case dotted form), not the vendor's.
package com.tuya.smart.common;

import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method builds TuyaApiParams at version 1.0 with a session required, puts its arguments in
 * as post data, and hands the decoded result to the listener through Business's async calls.
 */
public class GroupRequestApi extends Business {

    /**
     * Shared by the home-scoped calls; it sets homeId as the gid.
     */
    private static TuyaApiParams params(String apiName, long homeId) {
        TuyaApiParams params = new TuyaApiParams(apiName, "1.0");
        params.setSessionRequire(true);
        params.setGid(homeId);
        return params;
    }

    public void queryGroupDevices(long homeId, String gwId, long groupId, ResultListener<ArrayList<GroupDeviceRespBean>> listener) {
        TuyaApiParams params = params("query.group.devices", homeId);
        params.putPostData("gwId", gwId);
        params.putPostData("groupId", groupId);
        // asyncArrayList decodes the answer as a list of GroupDeviceRespBean.
        asyncArrayList(params, GroupDeviceRespBean.class, listener);
    }

    public void createGroup(long homeId, String name, List<String> devIds, ResultListener<GroupRespBean> listener) {
        TuyaApiParams params = params("create.group", homeId);
        params.putPostData("name", name);
        // The device id list goes in as one post value.
        params.putPostData("devIds", devIds);
        asyncRequest(params, GroupRespBean.class, listener);
    }

    public void saveDevicesToGroup(long homeId, List<String> devIds, long groupId, ResultListener<Boolean> listener) {
        TuyaApiParams params = params("save.devices.to.group", homeId);
        params.putPostData("devIds", devIds);
        params.putPostData("groupId", groupId);
        // The answer is decoded as a single Boolean.
        asyncRequest(params, Boolean.class, listener);
    }

    public void getGroup(long groupId, ResultListener<GroupBean> listener) {
        // Built by hand rather than through params because no home id is set here; the group id
        // alone names the group.
        TuyaApiParams params = new TuyaApiParams("get.group", "1.0");
        params.setSessionRequire(true);
        params.putPostData("groupId", groupId);
        asyncRequest(params, GroupBean.class, listener);
    }
}
