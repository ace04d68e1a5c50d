/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): the signed-in account. */
package com.tuya.smart.android.user.bean;

public class User implements Cloneable {
    private String email;

    public User(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The account id; in the stand-in cloud the e-mail address. */
    public String getUid() {
        // The SDK bean keeps uid as a separate field.
        return email;
    }

    /** The session id while this account is signed in, else null. */
    public String getSid() {
        // The SDK bean returns the sid it stores; this stub looks it up on each call, so it turns
        // null at sign-out.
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

    // Account details the com.tuya user model caches (set from the cloud's answers).
    private String timezoneId;
    private String mobile;
    private String headPic;
    private String nickName;
    private int regFrom;
    private int tempUnit;
    private String domain;
    private String username;
    private java.util.Map<String, Object> extras;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRegFrom(int regFrom) {
        this.regFrom = regFrom;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setExtras(java.util.Map<String, Object> extras) {
        this.extras = extras;
    }
}
