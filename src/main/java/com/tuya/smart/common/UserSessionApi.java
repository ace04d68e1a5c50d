// Missing from the first commit; written from its implementer (BaseUserModel): the signed-in
// session of a user model.
package com.tuya.smart.common;

import com.tuya.smart.android.user.api.ILogoutCallback;

/**
 * Ends the signed-in session, reporting the outcome through the logout callback.
 */
public interface UserSessionApi {
    void logout(ILogoutCallback logoutCallback);
}
