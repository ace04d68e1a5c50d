/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): the signed-in account. */
package com.tuya.smart.android.user.bean;

public class User implements Cloneable {
    private final String email;

    public User(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The account id; in the stand-in cloud the e-mail address. */
    public String getUid() {
        return email;
    }

    /** The session id while this account is signed in, else null. */
    public String getSid() {
        return com.tuya.smart.home.sdk.StandInCloud.get().sessionId(email);
    }

    @Override
    public User clone() {
        try {
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether this account is the one signed in to the stand-in cloud now. */
    public boolean isLogin() {
        return com.tuya.smart.home.sdk.StandInCloud.get().isSignedIn(email);
    }
}
