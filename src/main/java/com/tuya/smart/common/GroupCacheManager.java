// Missing from the first commit; written from its caller (WifiGroupRepository): the process-wide
// cache of the groups the cloud created, by group id.
package com.tuya.smart.common;

import com.tuya.smart.interior.device.bean.GroupRespBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Eager singleton: one map per process, shared by every getInstance caller.
 */
public class GroupCacheManager {
    private static final GroupCacheManager INSTANCE = new GroupCacheManager();

    /**
     * ConcurrentHashMap, so updates from any thread need no extra lock; entries are keyed by the
     * group's own getId, so a null group throws NullPointerException.
     */
    private final Map<Long, GroupRespBean> groups = new ConcurrentHashMap<>();

    public static GroupCacheManager getInstance() {
        return INSTANCE;
    }

    /** Adds the group, or replaces the cached one of the same id. */
    public void updateGroup(GroupRespBean group) {
        groups.put(group.getId(), group);
    }
}
