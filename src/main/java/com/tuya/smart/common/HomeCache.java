/*
 * Keeps HomeBean objects keyed by home id in a single process-wide instance that getInstance
 * creates lazily with double-checked locking. Callers get that instance, then read, store, remove
 * or clear entries.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.bean.HomeBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HomeCache {
    /**
     * Must stay volatile so that a thread skipping the lock never sees a partly built instance.
     */
    private static volatile HomeCache instance;
    private ConcurrentHashMap<Long, HomeBean> homes;

    // Private constructor; use getInstance()
    private HomeCache() {
        homes = new ConcurrentHashMap<>();
    }

    /**
     * To get singleton class HomeCache instance
     * @return HomeCache instance
     */
    public static HomeCache getInstance() {
        if (instance == null) {
            synchronized (HomeCache.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new HomeCache();
                }
            }
        }
        return instance;
    }

    public HomeBean getHome(long homeId) {
        return homes.get(homeId);
    }

    public void putHome(long homeId, HomeBean newHome) {
        homes.put(homeId, newHome);
    }

    public List<HomeBean> getAllHomes() {
        // Returns a new list, so changing it does not change the cache.
        return new ArrayList<>(homes.values());
    }

    public void removeHome(long homeId) {
        homes.remove(homeId);
    }

    public void clearHomes() {
        homes.clear();
    }
}
