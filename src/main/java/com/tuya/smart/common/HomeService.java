// Missing from the first commit; written from its callers (DeviceMultiControlImpl,
// WifiGroupRepository): the home module that ServiceLocator hands out when one is registered.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.IHomeCacheManager;

public interface HomeService {
    /**
     * The per-device home lookup.
     */
    HomeDataManager getDataManager();

    /**
     * Gives access to the home module's cache through the SDK's IHomeCacheManager type.
     */
    IHomeCacheManager getCacheManager();
}
