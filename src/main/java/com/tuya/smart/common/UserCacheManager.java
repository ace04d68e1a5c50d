// Missing from the first commit; written from its callers (BaseUserModel, UserAccountModel): the
// process-wide cache of the signed-in user, saved on login and on each change, removed on logout.
package com.tuya.smart.common;

import com.tuya.smart.android.user.bean.User;

/**
 * Holds at most one User for the whole process through the single INSTANCE; every access
 * synchronizes on that instance, so a read never overlaps a save or a removal.
 */
public class UserCacheManager {
    private static final UserCacheManager INSTANCE = new UserCacheManager();

    private User user;

    public static UserCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized User getUser() {
        return user;
    }

    public synchronized void saveUser(User user) {
        // A new save replaces the earlier user, and saving null has the same effect as removeUser.
        this.user = user;
    }

    public synchronized void removeUser() {
        user = null;
    }
}
