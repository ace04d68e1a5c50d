// Missing from the first commit; written from its caller (GeofenceTransitionHandler): the
// signed-in account service that ServiceLocator hands out when one is registered.
package com.tuya.smart.common;

import com.tuya.smart.android.user.bean.User;

/**
 * Supplies the User of the account that is signed in.
 */
public interface AccountService {
    User getUser();
}
