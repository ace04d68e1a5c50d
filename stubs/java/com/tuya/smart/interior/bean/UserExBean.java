// Stand-in for the Tuya SDK's UserExBean (the account details the cloud sends on a user-info
// refresh; not served by any registry): a plain bean with the fields the in-repo com.tuya files read.
package com.tuya.smart.interior.bean;

public class UserExBean {
    private String timezoneId;
    private String mobile;
    private String headPic;
    private String nickname;
    private String email;
    private int regFrom;
    private int tempUnit;
    private String domain;
    private String username;
    private java.util.Map<String, Object> extras;

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getRegFrom() {
        return regFrom;
    }

    public void setRegFrom(int regFrom) {
        this.regFrom = regFrom;
    }

    public int getTempUnit() {
        return tempUnit;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public java.util.Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(java.util.Map<String, Object> extras) {
        this.extras = extras;
    }
}
