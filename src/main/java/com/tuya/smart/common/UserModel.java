/*
 * Keeps the current user in memory, loading it from the injected storage on the first read and
 * writing through to storage on save or clear. getSid and isLoggedIn both go through getUser, so a
 * stored user is loaded before either answers.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.user.api.IUserStorage;
import com.tuya.smart.android.user.bean.User;

public class UserModel extends BaseModel implements IUserModel {
    private IUserStorage storage;

    /**
     * Null until loaded, and again after clearUser.
     */
    private User user;

    public UserModel(Context context, IUserStorage storage) {
        super(context);

        this.storage = storage;
    }

    @Override
    public User getUser() {
        if (null == user) {
            user = storage.load();
        }
        return user;
    }

    @Override
    public void setStorage(IUserStorage storage) {
        this.storage = storage;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean saveUser(User user) {
        // Caches the result of user.clone() rather than the caller's object, and stores that same
        // copy.
        this.user = (User) user.clone();

        return storage.store(this.user);
    }

    @Override
    public boolean clearUser() {
        user = null;

        return storage.remove();
    }

    @Override
    public String getSid() {
        if (null == user) {
            getUser();
        }
        // Returns an empty string when storage holds no user.
        return null == user ? "" : user.getSid();
    }

    @Override
    public boolean isLoggedIn() {
        getUser();
        // True only when a user exists with both a non-empty uid and a non-empty sid.
        return null != user && !TextUtils.isEmpty(user.getUid()) && !TextUtils.isEmpty(user.getSid());
    }
}
