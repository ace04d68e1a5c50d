// Stand-in for the Tuya SDK's IUserStorage (where the signed-in user is kept; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

public interface IUserStorage {
    User load();

    boolean store(User user);

    boolean remove();
}
