// Stand-in for the Tuya SDK's IHomeCacheManager (the home module's cache of homes, groups and
// their devices; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.home.sdk.api;

import java.util.List;

public interface IHomeCacheManager {
    void addGroupToHome(long homeId, long groupId);

    void updateDeviceList(long groupId, List<String> devIds);

    void addDevToGroup(long groupId, String devId);
}
