// Missing from the first commit; written from its implementer (UserModel): the cached, stored
// signed-in user.
package com.tuya.smart.common;

import com.tuya.smart.android.user.api.IUserStorage;
import com.tuya.smart.android.user.bean.User;

public interface IUserModel {
    User getUser();

    /**
     * Changes where the user is persisted. The calls that follow save to, and clear, that storage.
     */
    void setStorage(IUserStorage storage);

    void onDestroy();

    /**
     * saveUser and clearUser report their outcome as a boolean instead of throwing.
     */
    boolean saveUser(User user);

    boolean clearUser();

    String getSid();

    boolean isLoggedIn();
}
